/*
 * Loads a signing certificate and its private key, either from a keystore file (PKCS12 by default)
 * or from a certificate file plus an encrypted private key file, and keeps them in instance
 * fields. Keystore loading picks the first alias whose end-entity certificate has no key usage
 * extension or has the digitalSignature bit set. The same rule is used for the key and for the
 * certificate. The certificate, private key and public key are shared state: the PEM encoders,
 * date and name accessors and the no-argument revocation check all read X509Cert, so a constructor
 * or signCertVerify must fill it first. The CheckExpire flag decides whether several load and
 * encode paths call checkValidity.
 */
package com.garrara.tsa.server.utils;

import org.spongycastle.asn1.ASN1Exception;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import com.garrara.org.spongycastle.util.RXPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SignCertUtil {
	private static final Log log = LogFactory.getLog (SignCertUtil.class);

    // 인증서 형식
    private final String  PKCS12_KEYSTORE_TYPE        = "PKCS12";
    private final String  X509_CERTIFICATE_TYPE       = "X.509";
    private final String  CERTIFICATION_CHAIN_ENCODING = "PkiPath";
    private final String  DIGITAL_SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";
    /**
     * PEM markers placed around the Base64 body by both getX509CertificateToStr variants.
     */
    public final String certBeginString = "-----BEGIN CERTIFICATE-----";
    public final String certEndString = "-----END CERTIFICATE-----";

    /** X509 Certificates:
     A certificate is a digitally signed statement from one entity (the issuer),
     saying that the public key and some other information of another entity
     (the subject) has some specified value. */
    private X509Certificate  X509Cert                    = null;

    /**
     * Filled by getX509Certificate(KeyStore) with the PEM form of the selected certificate.
     */
    private String myCertStr=""; // PEM 문자열 형태의 인증서

    /** 사용자의 개인키, 사용자의 공개키 */
    private PrivateKey       myPrivateKey             = null;
    /**
     * The loaders always take this from the loaded certificate, so it matches X509Cert unless
     * setPublicKey replaces it.
     */
    private PublicKey        myPublicKey              = null;

    /** Check Certificate Expire Data */
    private boolean			 CheckExpire = true;

    /**
     * Leaves the certificate and keys null; call signCertVerify or the setters before any accessor
     * that reads X509Cert.
     */
    public SignCertUtil() {
        super();
    }
    /**
     * This method generates a SignCertUtil object from a PKCS #12 formated
     * cerificate
     *
     * @param String
     *            PKCS12CertPath path of the PKCS #12 formated cerificate
     * @param String
     *            PKCS12CertPass password of the PKCS #12 formated cerificate
     */
    public SignCertUtil(String PKCS12CertPath, String PKCS12CertPass) throws Exception {
        super();
        // initialize the class attributes
        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
        // Uses the platform default provider and the PKCS12 keystore type.
        initSignCertUtil(PKCS12CertPath, PKCS12CertPass, false); // not use spongycastle.
    }

    public SignCertUtil(String PKCS12CertPath, String PKCS12CertPass, String cerType, String provider) throws Exception {
        super();
        // initialize the class attributes
        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());

        // provider must be non-null; "SC" in any case (for example "sc") selects the SC provider
        // and any other value selects the default one, while cerType is passed on as the keystore
        // type.
        if(provider.equalsIgnoreCase("SC"))
            initSignCertUtil(PKCS12CertPath, PKCS12CertPass, cerType, true); // use spongycastle.
        else
            initSignCertUtil(PKCS12CertPath, PKCS12CertPass, cerType, false); // not use spongycastle.
    }

    public SignCertUtil(String PKCS12CertPath, String PKCS12CertPass, boolean use_Sc) throws Exception {
        super();
        // initialize the class attributes
        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());

        initSignCertUtil(PKCS12CertPath, PKCS12CertPass, use_Sc);
    }

    private void initSignCertUtil(String PKCS12CertPath, String PKCS12CertPass, String cerType) throws Exception
    {
        initSignCertUtil(PKCS12CertPath, PKCS12CertPass, cerType, false);
    }

    private void initSignCertUtil(String PKCS12CertPath, String PKCS12CertPass, boolean use_Sc) throws Exception
    {
        // initialize the class attributes
        initSignCertUtil(PKCS12CertPath, PKCS12CertPass, PKCS12_KEYSTORE_TYPE, use_Sc);
    }

    private void initSignCertUtil(String PKCS12CertPath, String PKCS12CertPass, String cerType, boolean use_Sc) throws Exception
    {
        KeyStore ks;
        FileInputStream fis = null;

        try {
            ks = null;

            // addProvider does not add a second copy when a provider with the same name is already
            // installed; registration must happen before getInstance asks for "SC".
            if (use_Sc) {
                Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
                ks = KeyStore.getInstance(cerType, "SC"); // sc
            } else {
                ks = KeyStore.getInstance(cerType); // default provider
            }

            fis = new FileInputStream(PKCS12CertPath);
            // The keystore password is also used as the key entry password by getPrivateKey.
            ks.load(fis, PKCS12CertPass.toCharArray());

            // The key is read before the certificate. Both searches use the same alias rule.
            // getX509Certificate also fills myCertStr, and because CheckExpire is still true
            // during construction, it rejects an expired or not-yet-valid certificate.
            myPrivateKey = getPrivateKey(ks, PKCS12CertPass);
            X509Cert = getX509Certificate(ks);
            myPublicKey = X509Cert.getPublicKey();
        } catch (NoSuchProviderException ex) {
            // Each listed checked exception is wrapped with a label and its cause; the generic
            // Exceptions thrown by getPrivateKey and getX509Certificate pass through unchanged.
            throw new Exception("No Such Provider Exception",ex);
        } catch (IOException ex) {
            throw new Exception("IO Exception",ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new Exception("No Such Algorithm Exception",ex);
        } catch (CertificateException ex) {
            throw new Exception("Certificate Exception",ex);
        } catch (KeyStoreException ex) {
            throw new Exception("Key Store Exception",ex);
        } finally {
            // A failure to close is also rethrown, wrapped as IO Exception.
            try {
                if (fis!=null)
                    fis.close();
            } catch (IOException ex) {
                throw new Exception("IO Exception",ex);
            }
        }
    }

    /**
     * Parses the bytes with the X.509 CertificateFactory. Any failure, including a validity
     * failure when CheckExpire is set, is rewrapped with the same message, so only the cause tells
     * them apart.
     */
    private X509Certificate loadCertificate(byte [] rawCertDER) throws Exception{
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(rawCertDER);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate myCert = (X509Certificate)certFactory.generateCertificate(bais);
            if(CheckExpire)
            	myCert.checkValidity();
            return myCert;
        }catch(Exception e){
            throw new Exception("Load Cert from byte data", e);
        }
    }
    /**
     * Loads from a certificate file and an encrypted private key file instead of a keystore;
     * signCertVerify does the work and registers the provider.
     */
    public SignCertUtil(String pubKeyStr,String priKeyStr,String priKeyPasswd) throws Exception
    {
        signCertVerify(pubKeyStr, priKeyStr, priKeyPasswd);
    }
    
    /**
     * Only loadCertificate, getX509Certificate(KeyStore) and the two no-argument string encoders
     * read this flag. getX509CertificateToStr(X509Certificate) and both revocation checks always
     * call checkValidity. Constructors run while the flag is still true.
     */
    public void setCheckExpire(boolean chkExpire){
    	this.CheckExpire = chkExpire;
    }

    /**
     * This method obtains the Certificate.
     *
     * @param KeyStore
     *            KeyStore The keystore
     * @return Certificate
     */
    public X509Certificate getX509Certificate(KeyStore keyStore) throws Exception {
        X509Certificate   trustedCert        = null;
        Certificate[]     certificationChain = null;
        int               cnt                = 0;

        try {
            Enumeration<String> aliasesEnum = keyStore.aliases();
            // Reset so that a failed search leaves no certificate from an earlier load.
            X509Cert = null;
    
            while (aliasesEnum.hasMoreElements()) {
                cnt++;
                String alias = aliasesEnum.nextElement();
                log.debug ("getCertificate alias = " + alias );

                certificationChain = keyStore.getCertificateChain(alias);
                // getCertificateChain returns null for aliases that are not key entries, such as
                // trusted-certificate-only entries, so those are skipped.
                if (certificationChain == null)
                    continue;
                // Only the first chain element, the end-entity certificate, is examined.
                trustedCert = (X509Certificate) certificationChain[0];

                boolean[] keyUsage = trustedCert.getKeyUsage();

                // keyUsage[0]: digitalSignature (keyUsage 확장이 없으면 용도 제한 없음)
                if (keyUsage == null || keyUsage[0]) {
                    // The first match wins in keystore enumeration order. For example, with alias
                    // A carrying keyUsage with only keyEncipherment and alias B having no
                    // extension, B is chosen.
                    X509Cert = trustedCert;
                    // Only the chosen certificate is date-checked; an out-of-date match ends the
                    // search with an exception rather than trying the next alias.
                    if(CheckExpire)
                    	X509Cert.checkValidity();
                    break;
                }
            }
    
            if (X509Cert == null)
                throw new Exception ("CertUtil.getCertificate: 전자서명용 인증서가 없습니다.");

            // Runs after X509Cert is assigned because the encoder reads the field, not the local
            // variable.
            myCertStr = getX509CertificateToStr();

            log.debug ("getX509Certificate - OK");
        } catch ( KeyStoreException e) {
            throw new Exception(e);
        } catch (CertificateExpiredException e) {
            throw new Exception(e);
        } catch (CertificateNotYetValidException e) {
            throw new Exception(e);
        }

        return X509Cert;
    }

    public X509Certificate getX509Certificate() {
        return X509Cert;
    }

    /**
     * Returns only the Base64 text of the DER encoding, without PEM markers, and encodes with
     * Base64 rather than Base64Util.
     */
    public String getX509CertificateToStrNoTag() throws Exception	{
        try {
        	if(CheckExpire)
        		X509Cert.checkValidity();
        } catch (CertificateExpiredException e1) {
            throw new Exception(e1);
        } catch (CertificateNotYetValidException e1) {
            throw new Exception(e1);
        }

        byte    asn1encoded[] = null;
        byte    base64encoded[] = null;
        String  certStr = null;

        try {
            asn1encoded = X509Cert.getEncoded();

            // Encode data on your side
            base64encoded = Base64.encode(asn1encoded);

            certStr = new String(base64encoded);

        } catch (CertificateEncodingException ex) {
            throw new Exception(ex);
        }
        return certStr;
    }
    
    /**
     * The result is the begin marker, a newline, the Base64 of the DER bytes, and then the end
     * marker appended directly after the body.
     */
    public String getX509CertificateToStr() throws Exception
    {
        try {
        	if(CheckExpire)
        		X509Cert.checkValidity();
        } catch (CertificateExpiredException e1) {
            throw new Exception(e1);
        } catch (CertificateNotYetValidException e1) {
            throw new Exception(e1);
        }

        byte    asn1encoded[] = null;
        byte    base64encoded[] = null;
        String  certStr = null;

        try {
            asn1encoded = X509Cert.getEncoded();

            // Encode data on your side
            base64encoded = Base64Util.encode(asn1encoded);

            certStr = certBeginString + "\n" + new String(base64encoded) + certEndString;

        } catch (IOException ex) {
            throw new Exception(ex);
        } catch (CertificateEncodingException ex) {
            throw new Exception(ex);
                          
        }
        return certStr;
    }

    /**
     * Checks validity unconditionally, ignoring CheckExpire; cert must be non-null. X509Cert is
     * not changed.
     */
    public String getX509CertificateToStr(X509Certificate cert) throws Exception {

        try {
        	cert.checkValidity();
        } catch (CertificateExpiredException e1) {
            throw new Exception(e1);
        } catch (CertificateNotYetValidException e1) {
            throw new Exception(e1);
        }

        byte    asn1encoded[] = null;
        byte    base64encoded[] = null;
        String  certStr = null;

        try {
            asn1encoded = cert.getEncoded();

            // Encode data on your side
            base64encoded = Base64Util.encode(asn1encoded);

            certStr = certBeginString + "\n" + new String(base64encoded) + certEndString;

        } catch (IOException ex) {
            throw new Exception(ex);
        } catch (CertificateEncodingException ex) {
            throw new Exception(ex);
                        
        }
        return certStr;
    }     

    /**
     * This method obtains the PrivateKey.
     *
     * @param KeyStore
     *            KeyStore The keystore
     * @return PrivateKey
     */

    public PrivateKey getPrivateKey(KeyStore keyStore,String KeyStorePasswd) throws Exception {
        Certificate[]     certificationChain = null;
        int               cnt                = 0;

        try {
            X509Certificate   trustedCert        = null;
            Enumeration<String> aliasesEnum = keyStore.aliases();
            // Cleared first so that a search finding no matching alias ends in the exception below
            // instead of returning an earlier key.
            myPrivateKey = null;

            while (aliasesEnum.hasMoreElements()) {
                cnt++;
                String alias = aliasesEnum.nextElement();
                log.debug ("getPrivateKey alias = " + alias);

                certificationChain = keyStore.getCertificateChain(alias);
                if (certificationChain == null)
                    continue;
                trustedCert = (X509Certificate) certificationChain[0];

                boolean[] keyUsage = trustedCert.getKeyUsage();

                // keyUsage[0]: digitalSignature (keyUsage 확장이 없으면 용도 제한 없음)
                if (keyUsage == null || keyUsage[0]) {
                    // The cast requires the selected entry to hold a private key; the keystore
                    // password is reused as the entry password.
                    myPrivateKey  = (PrivateKey) keyStore.getKey(alias, KeyStorePasswd.toCharArray());
                    break;
                }

            }

            // Also reached when getKey returns null for the selected alias.
            if (myPrivateKey==null)
                throw new Exception ("CertUtil.getPrivateKey: 전자서명용 인증서가 없습니다.");

            log.debug("getPrivateKey - OK");
        } catch (KeyStoreException e) {
            throw new Exception(e);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception(e);
        } catch (UnrecoverableKeyException e) {
            throw new Exception(e);
        }

        return myPrivateKey;
    }

    public PrivateKey getPrivateKey() {
        return myPrivateKey;
    }

    /**
     * Replacing one key does not update the other key or X509Cert, so they can stop matching.
     */
    public void setPrivateKey( PrivateKey privateKey) {
        myPrivateKey = privateKey;
    }

    public void setPublicKey( PublicKey publicKey) {
        myPublicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return myPublicKey;
    }

    /**
     * Always uses the PKCS12 type with the default provider, and leaves the instance fields
     * untouched.
     */
    public KeyStore loadKeyStoreFromPFXFile(String aFileName, String KeyStorePasswd) throws Exception {
        KeyStore              keyStore = null;
        FileInputStream keyStoreStream = null;

        try {
            keyStore = KeyStore.getInstance(PKCS12_KEYSTORE_TYPE);
            keyStoreStream = new FileInputStream(aFileName);
            keyStore.load(keyStoreStream, KeyStorePasswd.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new Exception(e);
        } catch (IOException e) {
            throw new Exception(e);
        }

        return keyStore;
    }

    /**
     * Needs a loaded X509Cert; the text comes from getCertDate.
     */
    public String getNotBefore(){
        return getCertDate(X509Cert.getNotBefore());
    }

    public String getNotAfter(){
        return getCertDate(X509Cert.getNotAfter());
    }

    public String getIssuerDN(){
        return X509Cert.getIssuerDN().getName();
    }
    public String getSubjectDN(){
        return X509Cert.getSubjectDN().getName();
    }

    public String getSigAlgName() {
        return X509Cert.getSigAlgName();
    }

    private String getCertDate(Date d) {

        // Uses a fixed +9 hour offset with no daylight saving. For example, an instant of 15:30:00
        // UTC prints as 00:30:00 on the next day.
        TimeZone tz = TimeZone.getTimeZone("GMT+9");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(tz);

        return sdf.format(d);
    }

    // 파일 이름으로 부터 인증서 객체정보를 얻어오기 
    public X509Certificate getCertificate(String file) throws Exception{
        X509Certificate cert = null;
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(new File(file));
            // Reads one certificate from the file with no validity check and without touching
            // X509Cert; parse errors propagate unwrapped.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            cert =(X509Certificate) certificateFactory.generateCertificate(fis);
        }finally{
            if(fis != null)
                try {
                    // Close failures are ignored so that they cannot hide the parse result or its
                    // error.
                    fis.close();
                } catch (IOException je) {}
        }
        return cert;
    }
    // 인증서 해지여부확인
    public boolean getCertificateVerificationResult() throws Exception{
        // Never returns false: success gives true and every failure is an exception.
        try{
            // Revocation is checked before the dates, so a certificate that is both revoked and
            // expired is reported as revoked; checkValidity runs regardless of CheckExpire.
            CRLVerifier.verifyCertificateCRLs(X509Cert);
            X509Cert.checkValidity();
            return true;

        }catch(CertificateVerificationException e){
            throw new Exception("해지여부 확인 불가", e);

        }catch(CertificateRevocationException e){
            throw new Exception("해지된 인증서", e);

        }catch(CertificateExpiredException e){
            throw new Exception("유효기간 만료", e);

        }catch(CertificateNotYetValidException e){
            throw new Exception("휴요기간 이전", e);
        }
    }
 // 인증서 해지여부확인
    public boolean getCertificateVerificationResult(X509Certificate cert) throws Exception{
        // Runs the same checks as the no-argument form, on the given certificate instead of
        // X509Cert.
        try{
            CRLVerifier.verifyCertificateCRLs(cert);
            cert.checkValidity();
            return true;

        }catch(CertificateVerificationException e){
            throw new Exception("해지여부 확인 불가", e);

        }catch(CertificateRevocationException e){
            throw new Exception("해지된 인증서", e);

        }catch(CertificateExpiredException e){
            throw new Exception("유효기간 만료", e);

        }catch(CertificateNotYetValidException e){
            throw new Exception("휴요기간 이전", e);
        }
    }
    
    // pubKeyStr : .cer 파일의 패스 
    // priKeyStr : 암호화된 priKey 파일의 패스
    // priKeyPasswd : priKey 암호를 풀기위한 패스워드
    public void signCertVerify(String pubKeyStr,String priKeyStr,String priKeyPasswd) throws Exception{

        FileInputStream fis = null;
        FileInputStream in = null;
        try {
            // The three-argument constructor reaches this method without registering the provider,
            // so it is registered here.
            Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
            File tmp = new File(pubKeyStr);
            // Existence and readability are checked before opening, so the error names the path.
            if (!tmp.exists() || !tmp.canRead())
                throw new Exception("Can't File Open ["+pubKeyStr+"]");
            
            in = new FileInputStream(tmp);
            // The whole file is read into a buffer sized by available(), using a single read call.
            int size = in.available();
            byte [] certB = new byte[size];
            in.read(certB);

            DataInputStream dis = null;
            tmp = new File(priKeyStr);
            if (!tmp.exists() || !tmp.canRead())
                throw new Exception("Can't File Open ["+priKeyStr+"]");
            
            fis = new FileInputStream(tmp);
            dis = new DataInputStream(fis);
            // readFully throws EOFException, an IOException wrapped below, if fewer bytes arrive
            // than available() reported.
            byte []encryptedkey = new byte[dis.available()];
            dis.readFully(encryptedkey);

            // The certificate is loaded before the key, so a bad certificate, or an out-of-date
            // one when CheckExpire is set, fails before RXPrivateKey.getPrivateKey receives the
            // encrypted bytes and password.
            X509Cert = loadCertificate(certB);        // 내 공개키
            myPrivateKey = RXPrivateKey.getPrivateKey(encryptedkey, priKeyPasswd);       // 내 개인키
            // The public key comes from the certificate, not from the private key file.
            myPublicKey = X509Cert.getPublicKey();
            
        } catch (NoSuchAlgorithmException ex) {
            // Checked crypto and I/O failures are wrapped with a label; exceptions already wrapped
            // by loadCertificate pass through.
            throw new Exception("No Such Algorithm Exception",ex);
        } catch (InvalidKeySpecException ex) {
            throw new Exception("Invalid Key Spec Exception",ex);
        } catch (NoSuchPaddingException ex) {
            throw new Exception("No Such Padding Exception",ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new Exception("Invalid Algorithm Parameter Exception",ex);
        } catch (InvalidKeyException ex) {
            throw new Exception("Invalid Key Exception",ex);
        } catch (IllegalBlockSizeException ex) {
            throw new Exception("Illegal Block Size Exception",ex);
        } catch (NoSuchProviderException ex) {
            throw new Exception("No Such Provider Exception",ex);
        } catch (BadPaddingException ex) {
            throw new Exception("Bad Padding Exception",ex);
        } catch (InvalidParameterSpecException ex) {
            throw new Exception("Invalid Parameter Spec Exception",ex);
        } catch (ASN1Exception ex) {
            throw new Exception("ASN1 Exception",ex);
        } catch (IOException ex) {
            throw new Exception("IO Exception",ex);
        } finally{
            // Both streams are closed whichever step failed.
            if(fis != null)
                fis.close();
            if(in != null)
                in.close();
        }
    }
    
    public void signCertVerify(String pubKeyStr,String priKeyStr,String priKeyPasswd,boolean isCRLVerify) throws Exception{
        signCertVerify(pubKeyStr,priKeyStr,priKeyPasswd);
        // The CRL and date check runs on X509Cert only after loading succeeds; its true result is
        // discarded, and a failure surfaces as an exception.
        if(isCRLVerify)
        	getCertificateVerificationResult();
    }

    
}
