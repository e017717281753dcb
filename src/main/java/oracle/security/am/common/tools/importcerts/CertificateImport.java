/*
 * Imports an RSA private key and its signed certificate chain into a JKS or JCEKS keystore from
 * the command line. main first calls parseCommandLineParams, which fills the static fields (file
 * paths, alias, store type and the generate flag) and reads the passwords from the console. It
 * then calls importCertificates, which reads those fields. importCertificates opens or creates the
 * keystore, parses the chain and the PKCS#8 key, writes them as one private key entry under the
 * alias, saves the keystore back to the same path and zeroes the password arrays. Any exception
 * from either step prints a stack trace and exits with status 1.
 */
package oracle.security.am.common.tools.importcerts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class CertificateImport {
    private static String        keyStoreFile;            // File with absolute path to the keyStore
    private static char[]        keyStoreFilePassword;    // Password to the keyStore
    private static String        privateKeyFile;          // File with absolute path to the certificate private key
    private static String        signedCertFile;          // File with absolute path to the signed certificate
    private static String        alias;                   // Keystore entry alias name
    /**
     * When -genkeystore yes is given, this holds the same array as keyStoreFilePassword, not a
     * copy, so clearing one also clears the other.
     */
    private static char[]        aliasPassword;           // Alias password
    private static final String  DEFAULT_KEYSTORE_TYPE = "JCEKS";
    private static final String  ALGORITHM = "RSA";
    private static final String  DEFAULT_ALIAS = "oam.cert.alias";

    /**
     * Replaced by -storetype; only JKS or JCEKS, in any letter case, pass the check in
     * parseCommandLineParams.
     */
    private static String storeType = DEFAULT_KEYSTORE_TYPE;
    private static boolean isGenerateKeyStoreSet = false; // If true, generate keystore with parameters getting keystore 
                                                          // password & alias password

    public static void main(String[] args){
        try {
            parseCommandLineParams(args);
            importCertificates();
            System.out.println("Certificates imported to " + keyStoreFile);
        } catch(Exception ex) {
            System.out.println("Exception in storing the certificates in the keystore");
            ex.printStackTrace();
            // Status 1 marks failure; on success main returns normally and the process ends with
            // status 0.
            System.exit(1);
        }
        
    }
    
    /**
     * Needs parseCommandLineParams to have run first. Each branch below rewrites the whole
     * keystore file at keyStoreFile.
     */
    private static  void importCertificates() throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException
    {
        //Get the keyStore instance
        KeyStore keyStore  = KeyStore.getInstance(storeType);
        //Loads data into a KeyStore
        if (isGenerateKeyStoreSet == false) {
            FileInputStream keyStoreInputStream = new FileInputStream(keyStoreFile);
            keyStore.load(keyStoreInputStream, keyStoreFilePassword);
            keyStoreInputStream.close();
        } else {
            // Loading with a null stream gives an empty keystore, and storing it at once creates
            // or truncates the file. The reload below reads that file back, so both branches go on
            // from a keystore loaded from disk.
            keyStore.load( null, keyStoreFilePassword);
            FileOutputStream keyStoreOutputStream = new FileOutputStream(keyStoreFile);
            keyStore.store(keyStoreOutputStream, keyStoreFilePassword);
            keyStoreOutputStream.close();
            FileInputStream keyStoreInputStream = new FileInputStream(keyStoreFile);
            keyStore.load(keyStoreInputStream, keyStoreFilePassword);
            keyStoreInputStream.close();
        }

        // Get the certificate chain from the chain file
        FileInputStream certificateStream = new FileInputStream(signedCertFile);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // An empty array lets toArray allocate one of the right size, so a file holding a leaf and
        // one issuer gives a chain of length 2, in file order. PrivateKeyEntry expects the leaf
        // that matches the private key first and rejects an empty chain with
        // IllegalArgumentException.
        Certificate[] chain = {};

        // the collection is Collection<? extends Certificate>, so having
        // Certificate[] makes it type safe
        chain = certificateFactory.generateCertificates(certificateStream).toArray(chain);
        certificateStream.close();

        // Read private key
        File keyFile = new File(privateKeyFile);
        // The whole file is taken as DER PKCS#8 bytes, and the buffer is sized from the file
        // length, so a 1218-byte key file gives a 1218-byte array.
        byte[] encodedKey = new byte[(int)keyFile.length()];
        FileInputStream keyInputStream = new FileInputStream(keyFile);
        keyInputStream.read(encodedKey);
        keyInputStream.close();     
        
        // Get the private key factory and generate the PrivateKey
        KeyFactory rsaKeyFactory = KeyFactory.getInstance(ALGORITHM);
        // Only RSA keys are accepted. PEM text, or a key not wrapped in PKCS#8, makes
        // generatePrivate throw InvalidKeySpecException.
        PrivateKey privateKey =
            rsaKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));

        // Store the certificate and the key into keyStore
        keyStore.setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey, chain), 
                   new KeyStore.PasswordProtection(aliasPassword));
        // setEntry has replaced any existing entry under the same alias. The store writes the
        // whole file under the keystore password, while the entry itself is protected by
        // aliasPassword.
        FileOutputStream keyStoreOutputStream = new FileOutputStream(keyStoreFile);
        keyStore.store(keyStoreOutputStream , keyStoreFilePassword);
        keyStoreOutputStream.close();

        // Clear passwords
        clearCharArray(keyStoreFilePassword);
        // When the keystore was generated, both arguments are the same array, so this call only
        // zeroes it again.
        clearCharArray(aliasPassword);
    }

    /**
     * Overwrites each character with NUL in place and keeps the array length. A null argument
     * would throw NullPointerException, but parseCommandLineParams exits before either password
     * can stay null.
     */
    private static void clearCharArray(char[] chars) {
        for (int i =0; i < chars.length; i++) {
            chars[i] = '\0';
        }
    }

    /**
     * Each flag takes the next argument through ++i, so the loop index skips over values. Flag
     * names match in any case, and a repeated flag overwrites the earlier value. An unknown token
     * or a bad -storetype or -genkeystore value prints usage and exits with 1, while -help exits
     * with 0 as soon as it is reached.
     */
    private static void parseCommandLineParams(String[] args) {
        //Parse the command line parameters and get the required parameters
        for (int i = 0; i < args.length ; i++) {
            if (args[i].equalsIgnoreCase("-keystore")) {
                keyStoreFile = args[++i];
            } else 
            if (args[i].equalsIgnoreCase("-privatekeyfile")) {
                privateKeyFile = args[++i];
            } else 
            if (args[i].equalsIgnoreCase("-signedcertfile")) {
                signedCertFile = args[++i];
            } else 
            if (args[i].equalsIgnoreCase("-alias")) {
                alias = args[++i];
            } else 
            if (args[i].equalsIgnoreCase("-storetype")) {
                storeType = args[++i];
                if (!storeType.equalsIgnoreCase("JKS") && !storeType.equalsIgnoreCase("JCEKS")) {
                    System.out.println("Invalid storetype specified: " + storeType + " It should be JKS or JCEKS.");
                    usage();
                    System.exit(1);
                }
            } else
            if (args[i].equalsIgnoreCase("-genkeystore")) {
                String generateKeystore = args[++i];
                if (!generateKeystore.equalsIgnoreCase("yes") && !generateKeystore.equalsIgnoreCase("no")) {
                    System.out.println("Invalid genkeystore specified: " + generateKeystore + " It should be yes or no.");
                    usage();
                    System.exit(1);
                }
                // -genkeystore no leaves the flag false, the same as leaving the flag out.
                if (generateKeystore.equalsIgnoreCase("yes")) 
                    isGenerateKeyStoreSet = true;
            } else 
            if (args[i].equalsIgnoreCase("-help")) {
                usage();
                System.exit(0);
            } else {
                System.out.println("Invalid parameter specified.");
                usage ();
                System.exit(1);
            }
        }

        // The alias is not checked here because it may still be defaulted below; a missing alias
        // without -genkeystore yes fails the final check instead.
        if (keyStoreFile == null || privateKeyFile == null || signedCertFile == null) {
            System.out.println("Required parameters not specified.");
            usage ();
            System.exit(1);
        }

        // Get keystore password 
        keyStoreFilePassword = PasswordMaskingUtil.getPasswordFromConsole("Keystore password ");
        if (isGenerateKeyStoreSet) {
            // For generating a new keystore & importing certs, set default alias name 
            // and use keystorage password as the alias password.
            if (alias == null)
                alias = DEFAULT_ALIAS;
            // For example, -keystore c.jks -privatekeyfile k.der -signedcertfile c.der
            // -genkeystore yes with no -alias yields the entry oam.cert.alias, whose password
            // equals the keystore password.
            aliasPassword = keyStoreFilePassword;
        } else {
            // For existing keystore, get alias password
            aliasPassword = PasswordMaskingUtil.getPasswordFromConsole("Alias password ");
        }
  
        // When generating, aliasPassword is null exactly when the keystore password is, so the
        // test reduces to those two cases plus a missing alias.
        if (keyStoreFilePassword == null || alias == null || aliasPassword == null) {
            System.out.println ("Please specify keystore/alias password. ");
            usage ();
            System.exit(1);
        }
    }
    
    /**
     * Prints help text only; each caller chooses the exit status afterwards.
     */
    private static void usage() {
        System.out.println("Syntax: -keystore <>  -privatekeyfile <> -signedcertfile <> -alias <> [-storetype<> -genkeystore <> -help]");
        System.out.println();
        System.out.println("-keystore Existing or new keystore path. For example: /scratch/.oamkeystore or /scratch/clientKey.jks");
        System.out.println("-privatekeyfile Private key path. For example: /scratch/aaa_key.pem");
        System.out.println("-signedcertfile Signed certificate path. For example: /scratch/aaa_cert.pem");
        System.out.println("-alias Keystore entry alias. This is mandatory parameter if -genkeystore is no.");
        System.out.println("-storetype can be JKS or JCEKS. If not specified storetype will be defaulted to JCEKS. OAM server keystore (.oamkeystore) type is JCEKS. OAM client keystore type is JKS.");
        System.out.println("-genkeystore can be yes/no. If yes, certificates will be imported in new keystore. Else, certificates will be imported in an existing keystore.\n" +
        		"This flag may be required for generating NAP client certificates. NAP client does not expose alias/alias password parameters. The tool sets keystore password as the alias password.");
        System.out.println();
        System.out.println("Enter keystore password and alias password as prompted.");
        System.out.println();        
        System.out.println("Example usage for OAM server:");
        System.out.println();
        System.out.println("java -cp importcert.jar oracle.security.am.common.tools.importcerts.CertificateImport -keystore /scratch/WLS/user_projects/domains/base_domain/config/fmwconfig/.oamkeystore -privatekeyfile /scratch/aaa_key.der -signedcertfile /scratch/aaa_cert.der -alias oam.certmode ");
        System.out.println();

        System.out.println("Example usage for OAM client:");
        System.out.println();
        System.out.println("java -cp importcert.jar oracle.security.am.common.tools.importcerts.CertificateImport -keystore /scratch/clientKey.jks -privatekeyfile /scratch/aaa_key.der -signedcertfile /scratch/aaa_cert.der -storetype jks -genkeystore yes ");
        System.out.println();
        System.out.println();
    }
    
    
}
