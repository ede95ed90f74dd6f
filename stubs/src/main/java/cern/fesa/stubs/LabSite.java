/*
 * Stand-in for the lab's site, serving on this machine what the control layer talks to:
 * - the git hosting (Gitea): POST /api/v1/org/<org>/repos creates a bare repository (201, or 422 when it exists),
 *   and /git/<org>/<name>.git serves smart HTTP fetch and push through JGit's GitServlet; any credentials pass;
 * - the FESA database REST API: /db/int/ and /db/pro/ answer fesa/client/v1/equipment-model/<class>[/M/m/t],
 *   deploy-unit/<deploy-unit>[/M/m/t] (with a version: the stored versions at or above it) and
 *   instance-unit/<deploy-unit>/<fec>/device from what the cern.configdb.fesa replacement stored;
 * - the documentation WebDAV over HTTPS (self-signed certificate in <root>/labsite.p12, password "changeit"):
 *   PUT /dav/fesa/classes/<file> stores, DELETE removes; credentials, where given, must be in the Basic scheme (any pass).
 * Run: LabSite <root folder> [http port] [https port]; it prints the settings that point the control layer at it.
 */
package cern.fesa.stubs;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.version.Version;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.ReceivePack;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LabSite {

    public static final String KEYSTORE_PASSWORD = "changeit";

    private final File root;
    private Server server;
    private ServerConnector http;
    private ServerConnector https;

    public LabSite(File root) {
        this.root = root;
    }

    public File getKeyStore() {
        return new File(root, "labsite.p12");
    }

    public void start(int httpPort, int httpsPort) throws Exception {
        root.mkdirs();
        if (!getKeyStore().exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "labsite",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", getKeyStore().getPath(),
                    "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not create " + getKeyStore());
            }
        }
        server = new Server();
        http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        http.setPort(httpPort);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(getKeyStore().getAbsolutePath());
        ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
        HttpConfiguration httpsConfiguration = new HttpConfiguration();
        httpsConfiguration.addCustomizer(new SecureRequestCustomizer());
        https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(httpsConfiguration));
        https.setHost("127.0.0.1");
        https.setPort(httpsPort);
        server.addConnector(http);
        server.addConnector(https);

        GitServlet git = new GitServlet();
        // Repositories resolve as plain folders below root/git, so the name must match the folder
        // exactly, including the .git suffix and its case, while Gitea also finds a repository
        // without the suffix and whatever the case of owner and name.
        git.setRepositoryResolver((request, name) -> {
            File directory = new File(root, "git/" + name);
            if (name.contains("..") || !directory.isDirectory()) {
                throw new RepositoryNotFoundException(name);
            }
            try {
                return new FileRepositoryBuilder().setGitDir(directory).setMustExist(true).build();
            } catch (IOException e) {
                throw new RepositoryNotFoundException(name, e);
            }
        });
        // Every push is accepted without a user, whereas JGit's default factory refuses
        // receive-pack to an unauthenticated request unless http.receivepack is set, and Gitea
        // asks for credentials before a push.
        git.setReceivePackFactory((request, repository) -> new ReceivePack(repository));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(git), "/git/*");
        context.addServlet(new ServletHolder(new GiteaApi()), "/api/v1/*");
        context.addServlet(new ServletHolder(new DatabaseApi()), "/db/*");
        context.addServlet(new ServletHolder(new WebDav()), "/dav/*");
        server.setHandler(context);
        server.start();
    }

    public String getHttpUrl() {
        return "http://127.0.0.1:" + http.getLocalPort() + "/";
    }

    public String getHttpsUrl() {
        return "https://localhost:" + https.getLocalPort() + "/";
    }

    /**
     * Sets the settings that point the control layer at this site.
     */
    public void configure() {
        System.setProperty("fesa.git.url", getHttpUrl() + "git/");
        System.setProperty("fesa.git.api.url", getHttpUrl() + "api/v1/");
        System.setProperty("fesa.db.rest.int.url", getHttpUrl() + "db/int/");
        System.setProperty("fesa.db.rest.pro.url", getHttpUrl() + "db/pro/");
        System.setProperty("fesa.doc.url", getHttpsUrl() + "dav/fesa/classes/");
    }

    public static void main(String[] args) throws Exception {
        LabSite site = new LabSite(new File(args.length > 0 ? args[0] : "labsite"));
        site.start(args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        site.configure();
        StringBuilder settings = new StringBuilder();
        for (String key : new String[] { "fesa.git.url", "fesa.git.api.url", "fesa.db.rest.int.url", "fesa.db.rest.pro.url", "fesa.doc.url" }) {
            settings.append(" -D").append(key).append('=').append(System.getProperty(key));
        }
        settings.append(" -Dfesa.db.dir=").append(new File(System.getProperty("fesa.db.dir", System.getProperty("java.io.tmpdir") + "/fesa-db")).getAbsolutePath());
        settings.append(" -Djavax.net.ssl.trustStore=").append(site.getKeyStore().getAbsolutePath());
        settings.append(" -Djavax.net.ssl.trustStorePassword=").append(KEYSTORE_PASSWORD);
        System.out.println("Lab site stand-in running. Settings:" + settings);
        site.server.join();
    }

    /** Gitea's create-repository call. */
    private class GiteaApi extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final Pattern path = Pattern.compile("/org/([^/]+)/repos");
        private final Pattern name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");

        /**
         * No credentials are checked here, whereas Gitea answers this call only for an
         * authenticated user allowed to create repositories in the organisation.
         */
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Matcher organisation = path.matcher(String.valueOf(request.getPathInfo()));
            // Only the name is taken from the JSON body, by pattern. Fields Gitea honours, such as
            // private, description or auto_init, are ignored, so the new repository is always bare
            // and empty.
            Matcher repository = name.matcher(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            if (!organisation.matches() || !repository.find() || repository.group(1).contains("..")) {
                response.sendError(400);
                return;
            }
            File directory = new File(root, "git/" + organisation.group(1) + "/" + repository.group(1) + ".git");
            if (directory.exists()) {
                response.setStatus(422);
                return;
            }
            try (Repository created = new FileRepositoryBuilder().setGitDir(directory).build()) {
                created.create(true);
            }
            response.setStatus(201);
            response.setContentType("application/json");
            // The body carries only the name, while Gitea answers with the whole repository
            // object, including its id, full_name and clone_url.
            response.getWriter().write(new JSONObject().put("name", repository.group(1)).toString());
        }
    }

    /** The FESA database REST API, read from what the database replacement stored. */
    private class DatabaseApi extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String[] parts = String.valueOf(request.getPathInfo()).split("/");
            // "", int|pro, fesa, client, v1, kind, name, ...
            if (parts.length < 7 || !"fesa/client/v1".equals(parts[2] + "/" + parts[3] + "/" + parts[4])) {
                response.sendError(404);
                return;
            }
            DbEnvironment environment = "pro".equals(parts[1]) ? DbEnvironment.PRO_GSI : DbEnvironment.INT_GSI;
            FesaDataManagementService database = FesaDataManagementClient.getInstance(environment).getDataManagementService();
            JSONArray result = new JSONArray();
            try {
                if (FesaDataManagementService.INSTANCES.equals(parts[5]) && parts.length == 9 && "device".equals(parts[8])) {
                    for (File stored : database.getStoredFiles(parts[5] + "/" + parts[6])) {
                        addDevices(result, FesaDataManagementService.read(stored, InstantiationClass.class), parts[7], database);
                    }
                } else if (FesaDataManagementService.DESIGNS.equals(parts[5]) || FesaDataManagementService.DEPLOY_UNITS.equals(parts[5])) {
                    Version atLeast = parts.length == 10 ? new Version(parts[7] + "." + parts[8] + "." + parts[9]) : null;
                    Class<? extends FesaEntity> type = FesaDataManagementService.DESIGNS.equals(parts[5]) ? DesignClass.class : DeployUnit.class;
                    for (File stored : database.getStoredFiles(parts[5] + "/" + parts[6])) {
                        FesaEntity entity = FesaDataManagementService.read(stored, type);
                        Version version = entity.getVersion();
                        if (atLeast == null || version.greaterOrEqual(atLeast)) {
                            List<Node> descriptions = entity.getNodes("*/information/description");
                            String description = descriptions.isEmpty() ? "" : descriptions.get(0).getTextContent().trim();
                            result.put(new JSONObject().put("name", entity.getName()).put("versionMajor", version.major)
                                    .put("versionMinor", version.minor).put("versionTiny", version.tiny)
                                    .put("fesaVersion", entity.getFesaVersion().toString()).put("description", description));
                        }
                    }
                } else {
                    response.sendError(404);
                    return;
                }
            } catch (Exception e) {
                response.sendError(500, e.getMessage());
                return;
            }
            response.setContentType("application/json");
            response.getWriter().write(result.toString());
        }

        private void addDevices(JSONArray result, InstantiationClass instance, String fec, FesaDataManagementService database) throws Exception {
            if (!instance.getFecName().equals(fec)) {
                return;
            }
            DeployUnit deployUnit = null;
            for (File stored : database.getStoredFiles(FesaDataManagementService.DEPLOY_UNITS + "/" + instance.getDeployUnitName())) {
                if (stored.getName().equals(instance.getDeployUnitVersion() + ".xml")) {
                    deployUnit = FesaDataManagementService.read(stored, DeployUnit.class);
                }
            }
            for (Element device : instance.getAllDeviceElements()) {
                String className = device.getParentNode().getNodeName();
                JSONObject json = new JSONObject().put("deviceName", device.getAttribute("name")).put("serverName", instance.getServerName())
                        .put("fecName", fec).put("className", className).put("dbId", Integer.parseInt(device.getAttribute("ID")));
                for (DesignClassHeader header : deployUnit == null ? List.<DesignClassHeader>of() : deployUnit.getClasses()) {
                    if (header.getName().equals(className)) {
                        json.put("classVersionMajor", header.getVersion().major).put("classVersionMinor", header.getVersion().minor)
                                .put("classVersionTiny", header.getVersion().tiny);
                    }
                }
                result.put(json);
            }
        }
    }

    /**
     * The documentation WebDAV: PUT stores (201 created, 204 replaced), DELETE removes (204, or 404); an Authorization
     * header not in the Basic scheme is answered 400.
     */
    private class WebDav extends HttpServlet {
        private static final long serialVersionUID = 1L;

        private File file(HttpServletRequest request) {
            String path = String.valueOf(request.getPathInfo());
            String authorization = request.getHeader("Authorization");
            return path.contains("..") || authorization != null && !authorization.startsWith("Basic ") ? null : new File(root, "dav" + path);
        }

        @Override
        protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
            File file = file(request);
            if (file == null) {
                response.sendError(400);
                return;
            }
            boolean existed = file.exists();
            // Missing parent folders are created, whereas a WebDAV server must answer 409 Conflict
            // to a PUT whose parent collection does not exist.
            file.getParentFile().mkdirs();
            Files.copy(request.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            response.setStatus(existed ? 204 : 201);
        }

        @Override
        protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
            File file = file(request);
            if (file == null) {
                response.sendError(400);
                return;
            }
            // File.delete removes only files and empty folders, so a non-empty folder gets 404
            // here, while WebDAV deletes a collection together with its members.
            response.setStatus(file.delete() ? 204 : 404);
        }
    }
}
