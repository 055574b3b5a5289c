/*
 * Turns a workflow XML string into a GerritWorkflow object. unmarshal() first validates the text
 * against an XSD loaded once from a class-path resource, then parses it with a shared JAXB
 * context. Any validation or parse failure is logged and gives an empty Optional. The schema and
 * the context are built during static initialization, so a failure there makes the class unusable.
 */
package com.galroto.gerrit.workflow.xml;

import com.galroto.gerrit.jaxb.GerritWorkflow;

import java.io.IOException;
import java.io.StringReader;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GerritWorkflowUnmarshaller {

  private static final Logger LOG = LoggerFactory.getLogger(GerritWorkflowUnmarshaller.class);
  private static final String XSD_FILE = "GerritWorkflow-1.0.1.xsd";
  /**
   * Built during class initialization; a missing or invalid XSD throws from here, so the class
   * fails to load.
   */
  private static final Schema schema = initSchema();
  private static final JAXBContext jaxbContext = initJaxbContext();

  public Optional<GerritWorkflow> unmarshal(String xml) {

    LOG.debug("Workflow to validate:'{}'", xml);
    if (!validate(xml)) {
      LOG.error("Failed to validate Workflow:'{}'", xml);
      return Optional.empty();
    }
    LOG.debug("Validation successful.");
    // The XML is read again from a fresh reader, because validation consumed the first one.
    final SAXSource source = new SAXSource(new InputSource(new StringReader(xml)));
    try {
      // A new Unmarshaller is created on each call, since unmarshallers are not thread-safe while
      // the shared context is.
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      return Optional.of((GerritWorkflow) jaxbUnmarshaller.unmarshal(source));
    } catch (JAXBException e) {
      LOG.error("Failed to unmarshall GerritWorkflow. ", e);
      return Optional.empty();
    }
  }

  private boolean validate(String xml) {
    try {
      // Each call gets its own validator because Validator instances are not thread-safe, whereas
      // the shared Schema can create them concurrently.
      Validator validator = schema.newValidator();
      // Refuse external DTDs and schemas referenced from the workflow XML.
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      // Any schema violation raises SAXException, which the handler below turns into false.
      validator.validate(new StreamSource(new StringReader(xml)));
      return true;
    } catch (SAXException sax) {
      LOG.error("Unable to validate the GerritWorkflow.", sax);
      return false;
    } catch (IOException ioe) {
      LOG.error("IO exception while validating the GerritWorflow.", ioe);
      return false;
    }
  }

  private static JAXBContext initJaxbContext() {
    // The plugin's class loader, not the thread's, must find the JAXB implementation.
    Thread thread = Thread.currentThread();
    ClassLoader threadLoader = thread.getContextClassLoader();
    thread.setContextClassLoader(GerritWorkflowUnmarshaller.class.getClassLoader());
    try {
      return JAXBContext.newInstance(GerritWorkflow.class);
    } catch (JAXBException e) {
      throw new RuntimeException("Cannot create JAXB context", e);
    } finally {
      // Restores the caller's loader even when creating the context fails.
      thread.setContextClassLoader(threadLoader);
    }
  }

  private static Schema initSchema() {
    // The JDK's own factory: a Xerces on Gerrit's class path would otherwise be picked, and its
    // validators refuse the ACCESS_EXTERNAL_* properties set in validate().
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI,
        "com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory", null);
    try {
      // getResourceAsStream resolves the relative name against this class's package, so the XSD
      // must sit beside the class.
      return factory.newSchema(
          new StreamSource(
              GerritWorkflowUnmarshaller.class.getResourceAsStream(XSD_FILE)));
    } catch (SAXException e) {
      LOG.error(e.getMessage(), e);
      throw new RuntimeException("Unable to read schema from " + XSD_FILE);
    }
  }
}
