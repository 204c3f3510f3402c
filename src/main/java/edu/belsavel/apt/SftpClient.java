package edu.belsavel.apt;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Optional;
import java.util.logging.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.sftp.client.fs.SftpFileSystem;
import org.apache.sshd.sftp.client.fs.SftpFileSystemProvider;

/**
 * Opens SFTP file systems on one host as one user. Login uses the key loaded into the shared
 * client.
 */
public class SftpClient {

    /**
     * Share the same SSH client for better performance.
     * <p>
     * The private key is read from the user's "~/.ssh/id_rsa"; a host is trusted only when its key
     * is in the user's "~/.ssh/known_hosts".
     */
    public static final SshClient SSH_CLIENT = SshClient.setUpDefaultClient();

    public static final Logger LOGGER = Logger.getLogger(SftpClient.class.getSimpleName());

    private final String fHost;
    private final int fPort;
    private final String fUserName;

    /**
     * Configure SSH client to use memory identity based on the user's private key content.
     */
    static {
        // If the key file can't be read, orElseThrow fails and the error is wrapped, so class
        // initialisation fails. The finally block still starts the client first.
        try {
            final String lPrivateKey = loadDefaultRsaKey().orElseThrow();
            final Iterable<KeyPair> memKey = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("memKey"), new ByteArrayInputStream(lPrivateKey.getBytes()), null);
            // Only the first key pair found in the file is registered.
            SSH_CLIENT.addPublicKeyIdentity(Lists.newArrayList(memKey).get(0));
            SSH_CLIENT.setServerKeyVerifier(new KnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE,
                    Path.of(System.getProperty("user.home"), ".ssh", "known_hosts")));
        } catch (final Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            SSH_CLIENT.start();
        }
    }

    public SftpClient(final String iHost, final int iPort, final String iUserName) {
        fHost = iHost;
        fPort = iPort;
        fUserName = iUserName;
    }

    /**
     * Reads the user's private key.
     * <p>
     * Name MUST be "id_rsa"
     * @return the key content, or empty if it cannot be read
     */
    private static Optional<String> loadDefaultRsaKey() {
        try {
            // Read from user.home/.ssh/id_rsa with the platform default charset. Any I/O error
            // gives empty.
            return Optional.of(Files.readString(Path.of(System.getProperty("user.home"), ".ssh", "id_rsa"), Charset.defaultCharset()));
        } catch (final IOException e) {
            e.printStackTrace();
            return Optional.empty();
        }
    }

    public FileSystem openFs() throws IOException {
        // The URI carries no password, so login relies on the key identity.
        final URI lUri = SftpFileSystemProvider.createFileSystemURI(fHost, fPort, fUserName, null);
        final SftpFileSystemProvider lProvider = new SftpFileSystemProvider(SSH_CLIENT);
        // getHostName returns an Optional, so the log shows it wrapped, e.g. Optional[host] or
        // Optional.empty.
        LOGGER.info(String.format("Opening filesystem at '%s' from %s", lUri, getHostName()));
        // Each call creates a new file system. The caller owns it and closes it.
        final SftpFileSystem fs = lProvider.newFileSystem(lUri, Collections.emptyMap());
        return fs;
    }

    public static Optional<String> getHostName() {
        try {
            return Optional.of(InetAddress.getLocalHost().getHostName());
        } catch (final UnknownHostException e) {
            return Optional.empty();
        }
    }

}
