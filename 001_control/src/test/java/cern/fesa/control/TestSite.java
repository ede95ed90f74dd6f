package cern.fesa.control;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.stubs.LabSite;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The lab site stand-in, started once for all tests, with the settings pointing at it and its certificate trusted.
 */
public final class TestSite {

    private static File root;

    private TestSite() {
    }

    public static synchronized File start() throws Exception {
        if (root == null) {
            File folder = Files.createTempDirectory("labsite").toFile();
            System.setProperty("fesa.db.dir", new File(folder, "db").getPath());
            // the user's git configuration keeps the password, as at the lab
            File home = new File(folder, "home");
            home.mkdirs();
            Files.writeString(new File(home, ".gitconfig").toPath(), "[user]\n\tpassword = secret\n");
            System.setProperty("user.home", home.getPath());
            LabSite site = new LabSite(folder);
            site.start(0, 0);
            site.configure();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(site.getKeyStore())) {
                keyStore.load(in, LabSite.KEYSTORE_PASSWORD.toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            root = folder;
        }
        return root;
    }

    /**
     * Copies the sample workspace into a new folder below the given one, the class project under the given name.
     */
    public static File workspace(File folder, String className) throws Exception {
        File workspace = Files.createTempDirectory(folder.toPath(), "workspace").toFile();
        ProcessUtils.launchProcess("cp -r '" + new File("../002_control/src/test/resources/workspace").getAbsolutePath() + "/.' '" + workspace + "' && cd '" + workspace + "'"
                + " && if [ Pulser != " + className + " ]; then mv Pulser " + className + " && mv " + className + "/src/Pulser.design " + className
                + "/src/" + className + ".design && mv " + className + "/src/Pulser " + className + "/src/" + className + "; fi", folder);
        return workspace;
    }

    public static FesaDocument design(File workspace) {
        return new FesaDocument(new File(workspace, "Pulser/src/Pulser.design"));
    }

    public static FesaDocument deployUnit(File workspace) {
        return new FesaDocument(new File(workspace, "PulserDU/src/PulserDU.deploy"));
    }

    public static FesaDocument instance(File workspace) {
        return new FesaDocument(new File(workspace, "PulserDU/src/test/fec01/DeviceData_PulserDU.instance"));
    }
}
