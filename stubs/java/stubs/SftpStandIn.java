/*
 * Stand-in for the SFTP host the submission servers upload to: Apache MINA SSHD's server on
 * localhost port 22, its file system rooted at a folder of its own holding the upload folders,
 * accepting the public key of the key pair in the APT server's ~/.ssh, and adding its own host key to
 * that ~/.ssh/known_hosts.
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public final class SftpStandIn {

    public static final int PORT = 22;

    private static final String[] UPLOAD_FOLDERS = {"hst/phase1", "hst/phase2", "jwst/phase1", "jwst/phase2", "roman/phase2"};

    private static SshServer sServer;

    private SftpStandIn() {
    }

    /**
     * @param iRoot the folder the SFTP file system is rooted at
     * @param iHome the home whose .ssh/id_rsa may log in; the key pair is made there when missing
     */
    public static void start(Path iRoot, Path iHome) throws Exception {
        Path lKey = iHome.resolve(".ssh").resolve("id_rsa");
        if (!Files.exists(lKey)) {
            Files.createDirectories(lKey.getParent());
            new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "3072", "-N", "", "-f", lKey.toString())
                    .inheritIO().start().waitFor();
        }
        for (String lFolder : UPLOAD_FOLDERS) {
            Files.createDirectories(iRoot.resolve("submissions").resolve(lFolder).resolve("test"));
        }
        sServer = SshServer.setUpDefaultServer();
        sServer.setHost("localhost");
        sServer.setPort(PORT);
        sServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(iRoot.resolveSibling("sftp-host.key")));
        sServer.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(Path.of(lKey + ".pub")));
        sServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sServer.setFileSystemFactory(new VirtualFileSystemFactory(iRoot));
        sServer.start();
        String lKnownHost = "localhost " + PublicKeyEntry.toString(sServer.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        Path lKnownHosts = lKey.resolveSibling("known_hosts");
        if (!Files.exists(lKnownHosts) || !Files.readAllLines(lKnownHosts).contains(lKnownHost)) {
            Files.writeString(lKnownHosts, lKnownHost + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    public static void stop() throws Exception {
        if (sServer != null) {
            sServer.stop(true);
        }
    }
}
