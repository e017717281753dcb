/*
 * Tests the certificate import tool end to end by starting it in a child JVM on the test classpath
 * and answering its password prompts through standard input. A one-time class setup runs the JDK
 * keytool to build a JCEKS keystore with alias old and a PKCS12 source. It then writes the
 * source's private key as DER and PEM, and a two-certificate PEM chain, into a shared temporary
 * directory. Before each test, a fresh copy of the JCEKS bytes becomes the target keystore, so
 * failure cases can compare it byte for byte.
 */
package oracle.security.am.common.tools.importcerts;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool as its users do, in a separate JVM, answering each prompt once it has appeared.
 */
class CertificateImportTest {
    /**
     * Prompts are matched as substrings anywhere in the collected output, not as whole lines.
     */
    private static final String STORE_PROMPT = "Enter Keystore password :";
    private static final String ALIAS_PROMPT = "Enter Alias password :";
    private static final String IMPORT_FAILED = "Exception in storing the certificates in the keystore";

    /**
     * Static, so JUnit creates it once for the class and the files written in
     * makeKeysAndCertificates serve every test.
     */
    @TempDir
    static Path fixtures;
    private static PrivateKey key;
    private static Certificate[] chain;
    /**
     * The keystore exactly as keytool wrote it: the starting content of each test keystore and the
     * reference for the unchanged check in assertFails.
     */
    private static byte[] existingStore;

    @TempDir
    Path dir;
    private Path keyStore;

    @BeforeAll
    static void makeKeysAndCertificates() throws Exception {
        Path existing = fixtures.resolve("existing.jceks");
        Path source = fixtures.resolve("source.p12");
        // The existing store uses key password oldpass, which differs from the store password, and
        // holds the alias old that importsIntoExistingKeystore expects to survive.
        genkeypair("-keystore", existing.toString(), "-storetype", "JCEKS", "-storepass", "storepw",
                   "-keypass", "oldpass", "-alias", "old");
        genkeypair("-keystore", source.toString(), "-storetype", "PKCS12", "-storepass", "sourcepw",
                   "-alias", "new");
        KeyStore sourceStore = load(source, "PKCS12", "sourcepw");
        key = (PrivateKey) sourceStore.getKey("new", "sourcepw".toCharArray());
        // Pairs the new certificate with the unrelated old one; assertImported expects the stored
        // chain in this same order, as written to chain.pem.
        chain = new Certificate[] {sourceStore.getCertificate("new"),
                                   load(existing, "JCEKS", "storepw").getCertificate("old")};
        // getEncoded on an RSA private key gives PKCS#8 DER, written raw here and wrapped in PEM
        // armour for a failure case.
        Files.write(fixtures.resolve("key.der"), key.getEncoded());
        Files.writeString(fixtures.resolve("key.pem"), pem("PRIVATE KEY", key.getEncoded()));
        Files.writeString(fixtures.resolve("chain.pem"),
                          pem("CERTIFICATE", chain[0].getEncoded()) + pem("CERTIFICATE", chain[1].getEncoded()));
        existingStore = Files.readAllBytes(existing);
    }

    @BeforeEach
    void copyExistingKeystore() throws IOException {
        keyStore = Files.write(dir.resolve("keystore.jceks"), existingStore);
    }

    @Test
    void importsIntoExistingKeystore() throws Exception {
        Tool tool = new Tool(args(keyStore, "-alias", "imported"))
            .answer(STORE_PROMPT, "storepw").answer(ALIAS_PROMPT, "aliaspw");
        assertEquals(0, tool.exit());
        assertTrue(tool.output.indexOf("Certificates imported to " + keyStore) >= 0);
        KeyStore store = load(keyStore, "JCEKS", "storepw");
        assertImported(store, "imported", "aliaspw");
        assertTrue(store.containsAlias("old"));
    }

    @Test
    void generatesNewKeystoreWithDefaultAlias() throws Exception {
        Path newStore = dir.resolve("new.jks");
        Tool tool = new Tool(args(newStore, "-storetype", "jks", "-genkeystore", "yes"))
            .answer(STORE_PROMPT, "storepw");
        assertEquals(0, tool.exit());
        // With no -alias, the alias prompt must never appear, and the key is expected under the
        // default alias with the keystore password.
        assertTrue(tool.output.indexOf(ALIAS_PROMPT) < 0);
        assertImported(load(newStore, "JKS", "storepw"), "oam.cert.alias", "storepw");
    }

    @Test
    void helpPrintsUsage() throws Exception {
        Tool tool = new Tool("-help");
        assertEquals(0, tool.exit());
        assertTrue(tool.output.toString().startsWith("Syntax:"));
    }

    @Test
    void passwordsTypedAheadAreRead() throws Exception {
        Path newStore = dir.resolve("new.jceks");
        // Only the keystore password is written, before any prompt has appeared.
        assertEquals(0, new Tool(args(newStore, "-genkeystore", "yes")).type("storepw\n").exit());
        assertImported(load(newStore, "JCEKS", "storepw"), "oam.cert.alias", "storepw");

        // Both passwords arrive in a single write, so the second line must still be readable when
        // the alias prompt comes.
        assertEquals(0, new Tool(args(keyStore, "-alias", "imported")).type("storepw\naliaspw\n").exit());
        assertImported(load(keyStore, "JCEKS", "storepw"), "imported", "aliaspw");
    }

    @Test
    void wrongArgumentsPrintMessageAndUsage() throws Exception {
        assertFails(new Tool(args(keyStore, "-alias", "a", "-bogus")),
                    "Invalid parameter specified.", "Syntax:");
        assertFails(new Tool(args(keyStore, "-alias", "a", "-storetype", "pkcs12")),
                    "Invalid storetype specified: pkcs12", "Syntax:");
        assertFails(new Tool(args(keyStore, "-alias", "a", "-genkeystore", "maybe")),
                    "Invalid genkeystore specified: maybe", "Syntax:");
        // No -signedcertfile is given.
        assertFails(new Tool("-keystore", keyStore.toString(), "-privatekeyfile", fixture("key.der"), "-alias", "a"),
                    "Required parameters not specified.", "Syntax:");
        // Standard input stays open: an empty line alone must end the prompt.
        assertFails(new Tool(args(keyStore, "-genkeystore", "yes")).answer(STORE_PROMPT, ""),
                    "Please specify keystore/alias password.", "Syntax:");
        // Without -alias or -genkeystore yes, the run still ends with the password message after
        // both prompts are answered.
        assertFails(new Tool(args(keyStore)).answer(STORE_PROMPT, "storepw").answer(ALIAS_PROMPT, "aliaspw"),
                    "Please specify keystore/alias password.", "Syntax:");
    }

    @Test
    void importFailuresLeaveKeystoreUnchanged() throws Exception {
        assertFails(new Tool(args(keyStore, "-alias", "a"))
                        .answer(STORE_PROMPT, "wrongpw").answer(ALIAS_PROMPT, "aliaspw"),
                    IMPORT_FAILED);
        // A repeated option keeps its last value, so this key file is PEM text.
        assertFails(new Tool(args(keyStore, "-alias", "a", "-privatekeyfile", fixture("key.pem")))
                        .answer(STORE_PROMPT, "storepw").answer(ALIAS_PROMPT, "aliaspw"),
                    IMPORT_FAILED);
    }

    private void assertFails(Tool tool, String... messages) throws Exception {
        // The first message labels each assertion, which shows which case failed when one test
        // checks several.
        assertEquals(1, tool.exit(), messages[0]);
        for (String message : messages) {
            assertTrue(tool.output.indexOf(message) >= 0, message);
        }
        // Matching bytes show that a failed run wrote nothing to the keystore.
        assertArrayEquals(existingStore, Files.readAllBytes(keyStore), messages[0]);
    }

    private static void assertImported(KeyStore store, String alias, String password) throws Exception {
        // Keys are compared by encoding because the loaded key is a different object; certificates
        // compare element by element through Certificate.equals.
        assertArrayEquals(key.getEncoded(), store.getKey(alias, password.toCharArray()).getEncoded());
        assertArrayEquals(chain, store.getCertificateChain(alias));
    }

    private static String[] args(Path store, String... more) {
        // The store, DER key and PEM chain always come first and the extra options after them, so
        // a repeated option in more is the later one.
        return concat(List.of("-keystore", store.toString(), "-privatekeyfile", fixture("key.der"),
                              "-signedcertfile", fixture("chain.pem")), more);
    }

    private static String[] concat(List<String> head, String... tail) {
        List<String> all = new ArrayList<>(head);
        all.addAll(List.of(tail));
        return all.toArray(new String[0]);
    }

    private static String fixture(String name) {
        return fixtures.resolve(name).toString();
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder splits the Base64 text into 76-character lines separated by CRLF,
        // giving a multi-line PEM body.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
               + "\n-----END " + type + "-----\n";
    }

    private static KeyStore load(Path file, String type, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    private static void genkeypair(String... args) throws Exception {
        // Uses keytool from the JDK that runs the tests; its output is discarded because only the
        // exit status is checked.
        Process keytool = new ProcessBuilder(concat(List.of(jdkCommand("keytool"), "-genkeypair", "-keyalg", "RSA",
                                                            "-dname", "CN=test"), args)).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
    }

    private static String jdkCommand(String name) {
        return Path.of(System.getProperty("java.home"), "bin", name).toString();
    }

    /** One run of the tool; its output, prompt redraws included, is read as it comes. */
    private static final class Tool {
        private final Process process;
        /**
         * StringBuffer is synchronized, so the reader thread's appends and the test thread's
         * indexOf calls can share it.
         */
        private final StringBuffer output = new StringBuffer();
        private final Thread reader;

        Tool(String... args) throws IOException {
            // Same java executable and classpath as the tests; stderr is merged so that messages
            // from either stream land in output.
            process = new ProcessBuilder(concat(List.of(jdkCommand("java"), "-cp", System.getProperty("java.class.path"),
                                                        CertificateImport.class.getName()), args))
                .redirectErrorStream(true).start();
            reader = new Thread(() -> {
                try (Reader in = new InputStreamReader(process.getInputStream(), UTF_8)) {
                    char[] buffer = new char[8192];
                    // Reads chunks rather than lines, so a prompt with no trailing newline reaches
                    // output as soon as it is written.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        output.append(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // A read error is kept in the text, so it shows up in assertion messages
                    // instead of being lost in this thread.
                    output.append(e);
                }
            });
            reader.start();
        }

        Tool type(String text) throws IOException {
            process.getOutputStream().write(text.getBytes(UTF_8));
            // Flushing hands the bytes to the child now rather than leaving them in a buffer while
            // the tool waits.
            process.getOutputStream().flush();
            return this;
        }

        Tool answer(String prompt, String password) throws Exception {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            // Polls every 10 ms for up to 30 seconds over all output so far, so answering the same
            // prompt twice would match its first occurrence at once.
            while (output.indexOf(prompt) < 0) {
                assertTrue(System.nanoTime() < deadline, "no prompt " + prompt);
                Thread.sleep(10);
            }
            return type(password + "\n");
        }

        /** Waits for the tool to end; standard input is left open, so a tool that waits for more hangs. */
        int exit() throws Exception {
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                // The child is killed before failing, so no process outlives the test.
                process.destroyForcibly();
                fail("the tool did not end");
            }
            // The reader stops at end of stream once the process has exited; joining it means
            // output is complete before callers search it.
            reader.join();
            return process.exitValue();
        }
    }
}
