/*
 * Turns the JAXB-annotated classes of TeamForgeGerritMapping's package into an XML schema at
 * construction and keeps that schema and the JAXB context for the life of the singleton. validate
 * checks a stream against the schema, and get unmarshals a string without validating it, so a
 * caller that needs both calls validate first on the same content. Construction fails with the
 * declared checked exceptions if the context or the schema cannot be built.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.accessrights.TeamForgeGerritMapping;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Reads TeamForgeGerritMappings.xml. The schema it is checked against is the one the JAXB classes
 * of the accessrights package define.
 */
@Singleton
public class AccessRightReader {
    private final JAXBContext context;
    private final Schema schema;

    AccessRightReader() throws JAXBException, IOException, SAXException {
        // The plugin's class loader, not the thread's, must find the JAXB implementation.
        context = JAXBContext.newInstance(TeamForgeGerritMapping.class.getPackage().getName(),
                AccessRightReader.class.getClassLoader());
        // The generator may write several schema documents, one per namespace. Each goes into its
        // own in-memory DOM, and its suggested file name becomes the system id, so the compiled
        // documents can refer to one another.
        final List<DOMResult> results = new ArrayList<>();
        context.generateSchema(new SchemaOutputResolver() {
            @Override
            public Result createOutput(String namespaceUri, String suggestedFileName) {
                DOMResult result = new DOMResult();
                result.setSystemId(suggestedFileName);
                results.add(result);
                return result;
            }
        });
        List<Source> sources = new ArrayList<>();
        for (DOMResult result : results) {
            sources.add(new DOMSource(result.getNode(), result.getSystemId()));
        }
        schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                "com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory", null)
                .newSchema(sources.toArray(new Source[0]));
    }

    /**
     * Throws SAXException when the document does not follow the schema.
     */
    public void validate(InputStream xml) throws IOException, SAXException {
        // A new Validator is made on every call, because a Validator cannot be shared between
        // threads while the compiled Schema can.
        Validator validator = schema.newValidator();
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        validator.validate(new StreamSource(xml));
    }

    public TeamForgeGerritMapping get(String xml) {
        try {
            // A new Unmarshaller is made on every call for the same reason. A root that is not a
            // TeamForgeGerritMapping fails the cast with ClassCastException, not with the
            // IllegalArgumentException below.
            return (TeamForgeGerritMapping) context.createUnmarshaller()
                    .unmarshal(new StringReader(xml));
        } catch (JAXBException e) {
            throw new IllegalArgumentException("Cannot read repo category mappings", e);
        }
    }
}
