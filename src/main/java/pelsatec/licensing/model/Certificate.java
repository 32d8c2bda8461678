package pelsatec.licensing.model;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import scanclient.model.AbstractUuidEntity;

@SuppressWarnings("unused")
public class Certificate extends AbstractUuidEntity {
    private String distinguishedName;
    private Date issued;
    private Date expires;
    private byte[] certificateBytes;
    private X509Certificate x509Cert = null;
    private static final String[] STRINGS;

    // Decodes the packed, XOR-masked string table
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 120;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 63;
                        break;
                    case 3:
                        key = 124;
                        break;
                    case 4:
                        key = 87;
                        break;
                    case 5:
                        key = 120;
                        break;
                    default:
                        key = 29;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) >= packedLength) {
                STRINGS = decoded;
                break;
            }
            chunkLength = packed.charAt(offset);
        }
    }

    private byte[] getCertificateBytes() {
        return certificateBytes;
    }

    private void setCertificateBytes(final byte[] certificateBytes) {
        this.certificateBytes = certificateBytes;
    }

    public X509Certificate getX509Certificate() {
        if (x509Cert == null) {
            try {
                x509Cert = (X509Certificate) CertificateFactory.getInstance(STRINGS[0]).generateCertificate(new ByteArrayInputStream(certificateBytes));
            } catch (CertificateException e) {
                throw new RuntimeException(STRINGS[1], e);
            }
        }

        return x509Cert;
    }

    public void setX509Certificate(final X509Certificate x509Cert) {
        distinguishedName = x509Cert.getSubjectX500Principal().getName();
        issued = x509Cert.getNotBefore();
        expires = x509Cert.getNotAfter();
        try {
            certificateBytes = x509Cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
        this.x509Cert = x509Cert;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    private void setDistinguishedName(final String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public Date getExpires() {
        return expires;
    }

    private void setExpires(final Date expires) {
        this.expires = expires;
    }

    public Date getIssued() {
        return issued;
    }

    private void setIssued(final Date issued) {
        this.issued = issued;
    }
}
