/*
 * Static checks for time-stamping data: the signing certificate's extended key usage, the length
 * of a message imprint, whether a response's status agrees with the presence of a token, and the
 * token's signature against a given certificate. Each method returns normally when its check
 * passes and otherwise throws TSPException at the first violation. The methods share no state and
 * can be called in any order.
 */
package oracle.security.crypto.tsp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.PKIX;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cert.X509Extension;
import oracle.security.crypto.cert.X509ExtensionSet;
import oracle.security.crypto.cert.ext.ExtKeyUsageExtension;
import oracle.security.crypto.cmp.PKIStatusInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.cms.ESSCertID;
import oracle.security.crypto.cms.UnknownSignerException;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.util.Utils;

public class TSPUtils
{
    /**
     * Passes only when the certificate has an extended key usage extension that lists
     * id-kp-timeStamping and is marked critical. A missing extension set, a missing extension and
     * a missing purpose all produce the same message.
     */
    public static void verifyKeyPurposeID(X509 xcert) throws TSPException {

        X509ExtensionSet es;
        X509Extension ext;

        es = xcert.getExtensionSet();
        if(es == null) {
            throw new TSPException(
                "KeyPurposeID id-kp-timeStamping not present in signing certificate."
                );
        }
        // The extension type is taken from a new, empty ExtKeyUsageExtension rather than from a
        // stored constant.
        ext = es.getExtension(new ExtKeyUsageExtension().getType());

        if(ext != null) {

            ExtKeyUsageExtension extKeyUsage = (ExtKeyUsageExtension) ext;
            if(extKeyUsage.hasKeyPurpose(PKIX.id_kp_timeStamping)) {

                // The purpose is present but the extension is not critical, so the certificate is
                // rejected.
                if(!extKeyUsage.getCritical()) {
                    throw new TSPException(
                        "KeyPurposeID id-kp-timeStamping is present in signing certificate but extended key usage fiels extension is not marked  critical."
                        );
                }
            }
            else {
                throw new TSPException(
                    "KeyPurposeID id-kp-timeStamping not present in signing certificate."
                    );
            }
        }
        else {
            throw new TSPException(
                "KeyPurposeID id-kp-timeStamping not present in signing certificate."
                );
            }
        }

    /**
     * Checks only that the hash length fits the named algorithm. For example, SHA-256 gives a
     * 32-byte digest, so a 20-byte hashedMessage fails with dlen 32 and mlen 20. The hash value
     * itself is not checked.
     */
    public static void validateMessageImprint(MessageImprint messageImprint)
    throws TSPException, AlgorithmIdentifierException
    {
        AlgorithmIdentifier alg = messageImprint.getHashAlgorithm();
        byte[] hashedMessage = messageImprint.getHashedMessage();

        MessageDigest mdg;
        int dlen, mlen;

        mdg = MessageDigest.getInstance(alg);

        dlen = mdg.getDigestLength();
        mlen = hashedMessage.length;
        if(dlen != mlen) {
            throw new TSPException(
                "Length of hashedMessage (" + mlen + ") does " +
                "not match length specified by hashAlgorithm " + alg + ": (" + dlen
                + ") for the messageImprint field."
                );
        }
    }


    public static void validateStatus(TSPTimeStampResp resp) throws TSPException
    {

        int stat;
        PKIStatusInfo status;

        status = resp.getStatus();
        if(status == null)
            throw new TSPException("status field is not set");

        // The status value must lie between GRANTED and REVOCATION_NOTIFICATION, inclusive.
        stat = status.getStatus().getValue();

        if (stat < PKIStatusInfo.Status.GRANTED.getValue()
            || stat > PKIStatusInfo.Status.REVOCATION_NOTIFICATION.getValue())
        {
            throw new TSPException("Unsupported value for PKIStatus: " + stat);
        }

        // getTimeStampToken may generate and sign a token if the response has a TSTInfo but no
        // token yet, so validating a built response can trigger signing.
        CMSSignedDataContentInfo ts = resp.getTimeStampToken();
        // A token is required exactly when the status is GRANTED or GRANTED_WITH_MODS. This branch
        // rejects a granted status without a token, and the next one rejects a token on any other
        // status.
        if (ts == null
            && ((stat == PKIStatusInfo.Status.GRANTED.getValue())
                || (stat == PKIStatusInfo.Status.GRANTED_WITH_MODS.getValue())))
        {
            throw new TSPException("timeStampToken MUST be present when status " +
            "contains a PKIStatus value of " + stat);
        }
        if (ts != null
            && ((stat != PKIStatusInfo.Status.GRANTED.getValue())
                && (stat != PKIStatusInfo.Status.GRANTED_WITH_MODS.getValue())))
        {
            throw new TSPException("timeStampToken MUST NOT be present when status "
                + "contains a PKIStatus value of " + stat);
        }

        PKIStatusInfo.Failure[] failures;
        int fVal;

        // Without a token, a failInfo must be present and every failure value must be one of the
        // listed codes. For example, 2 passes the switch and 3 throws.
        if (ts == null)
        {
            if ((failures = status.getFailures()) == null)
            {
                throw new TSPException("failInfo missing from status field when timeStampToken is not present");
            }

            int size = failures.length;
            for (int i = 0; i < size; i++)
            {
                switch (fVal = failures[i].getValue())
                {
                case 0: // badAlg
                case 2: // badRequest
                case 5: // badDataFormat
                case 14: // timeNotAvailable
                case 15: // unacceptedPolicy
                case 16: // unacceptedExtension
                case 17: // addInfoNotAvailable
                case 25: // systemFailure
                    break;
                default:
                    throw new TSPException("Unsupported value for PKIFailureInfo: " + fVal);
                }
            }
        }
    }

    /**
     * Requires exactly one signer, a signingCertificate attribute among its signed attributes that
     * matches xcert, and finally a signature that verifies with xcert.
     */
    public static void verifyTimeStampTokenSignature(CMSSignedDataContentInfo signedData, X509 xcert) throws TSPException
    {
        Enumeration en;

        // Only 1 signature allowed
        if ((en = signedData.signers()) == null) {
            throw new TSPException("No signatures found.");
        }

        CMSSignerInfo signerInfo = (CMSSignerInfo) en.nextElement();
        // A second element in the enumeration means more than one signature, which is rejected.
        if (signerInfo != null && en.hasMoreElements()) {
            throw new TSPException("Multiple signatures found.");
        }

        // validate signingCertificate

        Attribute attr = null;

        ESSCertID esscert = null;

        AttributeSet signedAttrs = signerInfo.getSignedAttributes();

        Vector v;

        // The signingCertificate attribute is taken from the signed attributes only, so that the
        // signature covers it.
        if(signedAttrs != null) {
            attr = signedAttrs.getAttribute(TSP.id_aa_signingCertificate);
        }

        if (attr == null) {
            throw new TSPException("id-aa-signingCertificate attribute not present");
        }
        else
        {
            try
            {
                if ((v = attr.getValues()) != null && v.size() != 0) {
                    // Only the attribute's first value is decoded as the ESSCertID.
                    esscert = new ESSCertID(Utils.toStream((ASN1Object) v.elementAt(0)));
                }
                else
                {
                    throw new TSPException("Value for id-aa-signingCertificate attribute not found");
                }

                // Is matching?
                try
                {
                    // The certificate binding is checked before the signature, so a valid
                    // signature made with a different certificate still fails here.
                    if (!esscert.compareTo(xcert)) {
                        throw new TSPException("id-aa-signingCertificate attribute does not correspond to given certificate");
                    }
                }
                catch (AlgorithmIdentifierException e)
                {
                    throw new TSPException(e.getMessage());
                }

                // Is signature valid?
                try
                {
                    signedData.verifySignature(xcert);
                }
                catch (AlgorithmIdentifierException e)
                {
                    throw new TSPException("Unsupported algorithm.");
                }
                catch (AuthenticationException e)
                {
                    throw new TSPException("Signature could not be verified.");
                }
                catch (UnknownSignerException e)
                {
                    throw new TSPException("Signature does not correspond to certificate.");
                }
            }
            catch(IOException e)
            {
                throw new TSPException(e.getMessage());
            }
        }
    }

}
