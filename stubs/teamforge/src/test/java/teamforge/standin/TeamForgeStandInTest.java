package teamforge.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.galroto.ce.soap60.fault.LoginFault;
import com.galroto.ce.soap60.webservices.ClientSoapStubFactory;
import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;

import org.apache.axis.AxisFault;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TeamForgeStandInTest {

    private Path data;
    private TeamForgeStandIn standIn;
    private String services;

    @Before
    public void start() throws Exception {
        data = Files.createTempFile("teamforge-standin", ".json");
        // target/test-classes -> module directory
        Path module = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI())
            .getParent().getParent();
        Files.copy(module.resolve("data/example.json"), data, StandardCopyOption.REPLACE_EXISTING);
        standIn = new TeamForgeStandIn(0, data);
        standIn.start();
        services = "http://127.0.0.1:" + standIn.port() + "/ce-soap60/services/";
    }

    @After
    public void stop() throws Exception {
        standIn.stop();
        Files.delete(data);
    }

    private <T> T stub(Class<T> iface, String service) {
        return iface.cast(ClientSoapStubFactory.getSoapStub(iface, services + service));
    }

    private String login() throws Exception {
        return stub(IGalroToSoap.class, "GalroTo").login("admin", "admin");
    }

    @Test
    public void loginWithPasswordGivesSession() throws Exception {
        assertFalse(login().isEmpty());
    }

    @Test
    public void wrongPasswordGivesLoginFault() throws Exception {
        try {
            stub(IGalroToSoap.class, "GalroTo").login("admin", "wrong");
            fail("login accepted a wrong password");
        } catch (LoginFault e) {
            assertEquals("Error logging in.  Please verify the username and password.", e.getMessage());
        }
    }

    @Test
    public void repositoryListComesFromData() throws Exception {
        RepositorySoapRow[] rows = stub(IScmAppSoap.class, "ScmApp").getRepositoryList(login(), "proj1001").getDataRows();
        assertEquals(1, rows.length);
        assertEquals("reps1001", rows[0].getId());
        assertEquals("alpha-repo", rows[0].getPath());
    }

    @Test
    public void unknownProjectGivesNoSuchObjectFault() throws Exception {
        try {
            stub(IScmAppSoap.class, "ScmApp").getRepositoryList(login(), "proj9999");
            fail("unknown project answered");
        } catch (AxisFault e) {
            assertEquals("NoSuchObjectFault", e.getFaultCode().getLocalPart());
        }
    }

    @Test
    public void roleListFollowsChangedDataFile() throws Exception {
        IRbacAppSoap rbac = stub(IRbacAppSoap.class, "RbacApp");
        String session = login();
        RoleSoapRow[] roles = rbac.getRoleList(session, "proj1001").getDataRows();
        assertEquals("Developer", roles[0].getTitle());
        assertEquals(2, roles.length);

        String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        Files.write(data, text.replace("\"Developer\"", "\"Maintainer\"").getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(data, FileTime.fromMillis(System.currentTimeMillis() + 2000));

        assertEquals("Maintainer", rbac.getRoleList(session, "proj1001").getDataRows()[0].getTitle());
    }
}
