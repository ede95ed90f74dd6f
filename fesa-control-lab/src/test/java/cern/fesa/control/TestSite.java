package cern.fesa.control;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.stubs.LabSite;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The lab site stand-in, started once for all tests, with the settings pointing at it and its certificate trusted.
 */
public final class TestSite {

    /**
     * Null until the first start succeeds, then the folder every later call returns, so the site
     * is set up once per JVM.
     */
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
            // Changes user.home for the whole JVM, so anything reading the user's home afterwards
            // sees this folder and its .gitconfig.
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
            // Replaces the default factory for every HttpsURLConnection in the JVM, and it trusts
            // only the certificates in the site's key store, not the platform's default ones.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            // Assigned last, so if any step above throws, root stays null and the next call starts
            // over.
            root = folder;
        }
        return root;
    }

    /**
     * A copy of the sample workspace: the class project <code>name</code>, the deploy-unit <code>name</code>DU and its
     * FEC <code>fec</code>.
     */
    public record Workspace(File root, String name, String fec) {

        public File classProject() {
            return new File(root, name);
        }

        public File deployUnitProject() {
            return new File(root, name + "DU");
        }

        public FesaDocument design() {
            return new FesaDocument(new File(root, name + "/src/" + name + ".design"));
        }

        public FesaDocument deployUnit() {
            return new FesaDocument(new File(root, name + "DU/src/" + name + "DU.deploy"));
        }

        public FesaDocument instance() {
            return new FesaDocument(new File(root, name + "DU/src/test/" + fec + "/DeviceData_" + name + "DU.instance"));
        }
    }

    /**
     * Copies the sample workspace into a new folder below the given one, with the class name Pulser and the FEC fec01
     * replaced in the files' names and texts.
     */
    public static Workspace workspace(File folder, String name, String fec) throws Exception {
        // A relative path, resolved against the working directory, so tests must run from a module
        // folder next to fesa-control-generic.
        Path source = Paths.get("../fesa-control-generic/src/test/resources/workspace").toAbsolutePath();
        Path root = Files.createTempDirectory(folder.toPath(), "workspace");
        // Plain text replacement applied to both the paths and the contents, so longer words
        // change too, e.g. PulserDU becomes <name>DU.
        UnaryOperator<String> rename = text -> text.replace("Pulser", name).replace("fec01", fec);
        try (Stream<Path> files = Files.walk(source)) {
            // Collected into a list first so the loop body can throw the checked IOExceptions of
            // readString and writeString.
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path copy = root.resolve(rename.apply(source.relativize(file).toString()));
                Files.createDirectories(copy.getParent());
                // Files.readString decodes as UTF-8 and throws on malformed input, so every file
                // in the sample must be UTF-8 text.
                Files.writeString(copy, rename.apply(Files.readString(file)));
            }
        }
        return new Workspace(root.toFile(), name, fec);
    }
}
