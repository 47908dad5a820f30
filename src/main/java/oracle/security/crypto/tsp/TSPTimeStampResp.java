/*
 * Holds a time-stamp response: a status plus an optional CMS signed-data token that wraps a
 * TSTInfo. parseMessage builds it by decoding bytes; otherwise it is assembled from signing
 * parameters. The token is signed lazily by generateTimeStampToken the first time
 * getTimeStampToken, getSignerInfo or getEncoded needs it. The DER encoding is cached. Setters
 * clear that cache through update() and, when they change what is signed, also clear the token
 * through updateTimeStampToken(), so the next request signs again. Parsing copies the first
 * signer's algorithms and attributes back into the signing fields.
 */
package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cmp.PKIStatusInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.cms.TSTInfo;
import oracle.security.crypto.cms.UnknownSignerException;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.SignatureException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * Represents a TimeStampResp
 *
 *
 * <pre>
 * TimeStampResp ::= SEQUENCE  {
 *     status                  PKIStatusInfo,
 *     timeStampToken          TimeStampToken     OPTIONAL  }
 * </pre>
 */
public class TSPTimeStampResp extends TSPMessage {

    /**
     * Controls whether generateTimeStampToken adds signerCert to the token. Parsing sets it true
     * only when one of the token's certificates is found to be a signer's.
     */
    private boolean includeCert;
    private TSTInfo tstInfo;
    /**
     * Lazily built signed token. Null means it has not been generated yet, or there was no TSTInfo
     * to sign.
     */
    private CMSSignedDataContentInfo timeStampToken;
    private PKIStatusInfo status;

    private PrivateKey signerKey;
    private X509 signerCert;
    private AlgorithmIdentifier digestAlgId;
    private AlgorithmIdentifier digestEncryptionAlgId;
    private AttributeSet authenticatedAttributes;
    private AttributeSet unauthenticatedAttributes;
    /**
     * Passed to addSignature when signing, and read back from the first signer's isSPKI() when
     * parsing.
     */
    boolean useSPKI64;

    /**
     * Encoding returned by getEncoded. Null means it must be rebuilt. Only copies are handed out,
     * so callers cannot alter the cached bytes.
     */
    private byte[] cache;
    /**
     * Only parseMessage assigns this, so it stays null for a response built from signing
     * parameters.
     */
    private MessageImprint messageImprint;

    /**
     * Constructs a new TSPTimeStampResp without signing parameters
     */
    public TSPTimeStampResp()
    {
    }

    /**
     * Constructs a new TSPTimeStampResp with signing parameters, tstInfo, status
     */
    public TSPTimeStampResp( PrivateKey pk, X509 xcert, 
        AlgorithmIdentifier digestAlgId ,AlgorithmIdentifier digestEncryptionAlgId, 
        AttributeSet authenticatedAttributes, AttributeSet unauthenticatedAttributes,
        boolean isSPKI , PKIStatusInfo ps, TSTInfo ts, boolean includeCert )
        throws TSPException
    {
        this.status = ps;
        this.tstInfo = ts;
        this.includeCert = includeCert;
        setSigningParameters(pk, xcert, digestAlgId, digestEncryptionAlgId, 
                                authenticatedAttributes, unauthenticatedAttributes,
                                isSPKI);
    }

    public TSPTimeStampResp( InputStream in ) throws IOException
    {
        input(in);
    }

    /**
     * Gets the status
     */
    public PKIStatusInfo getStatus()
    {
        return status;
    }

    /**
     * Sets the status
     *
     * @param ps the PKIStatusInfo.
     */
    public void setStatus(PKIStatusInfo ps)
    {
        this.status = ps;
        // The status sits outside the signed token, so only the encoding is dropped and the
        // existing signature is kept.
        update();
    }

    /**
     * Gets the tstInfo.
     */
    public TSTInfo getTSTInfo()
    {
        return tstInfo;
    }

    /**
     * Sets the tstInfo
     *
     * @param ts the TSTInfo.
     */
    public void setTSTInfo(TSTInfo ts) throws TSPException
    {
        this.tstInfo = ts;
        update();
        // The token signs the TSTInfo, so changing the TSTInfo forces a new signature on the next
        // request.
        updateTimeStampToken();
    }


    /**
     * Gets the includeCert
     */
    public boolean getIncludeCert()
    {
        return includeCert;
    }

    /**
     * Sets the includeCert
     *
     * @param include the boolean.
     */
    public void setIncludeCert(boolean include) throws TSPException {
        this.includeCert = include;
        update();
        updateTimeStampToken();
    }

    /**
     * Gets the first signer info
     *
     * @return the CMSSignerInfo.
     */
    public CMSSignerInfo getSignerInfo() throws TSPException
    {
        if(timeStampToken == null) {
             timeStampToken = generateTimeStampToken();
             // A null result from generateTimeStampToken leaves the field null, so later calls try
             // again once a TSTInfo is set.
             if(timeStampToken == null) return null; // tstInfo not yet set
        }

        // Only the first signer is returned. A generated token carries exactly the one signature
        // added in generateTimeStampToken.
        return (CMSSignerInfo)timeStampToken.signers().nextElement();
    }

    /**
     * Gets the signer certificate or returns null
     */
    public X509 getSignerCert()
    {
        return signerCert;
    }

    /**
     * Sets the parameters used to sign the timeStampToken.
     */
    public void setSigningParameters( PrivateKey pk, X509 xcert, 
        AlgorithmIdentifier digestAlgId ,AlgorithmIdentifier digestEncryptionAlgId,
        AttributeSet authenticatedAttributes, AttributeSet unauthenticatedAttributes,
        boolean isSPKI ) {

        this.signerKey = pk;
        this.signerCert = xcert;

        this.digestAlgId = digestAlgId;
        this.digestEncryptionAlgId = digestEncryptionAlgId;
        this.authenticatedAttributes = authenticatedAttributes;
        this.unauthenticatedAttributes = unauthenticatedAttributes;

        this.useSPKI64 = isSPKI;

        // Drops the encoding and the token so that the next request signs again with these
        // parameters.
        update();
        updateTimeStampToken();
    }

    public MessageImprint getMessageImprint() {
        return messageImprint;
    }

    /**
     * Gets the timeStampToken, generating it if it has not been built yet
     */
    public CMSSignedDataContentInfo getTimeStampToken()
    {
        // Generation is attempted again on every call while the result stays null.
        if(timeStampToken == null) {
            timeStampToken = generateTimeStampToken();
        }
        return timeStampToken;
    }

    public boolean equals(Object other) {

        if (this == other)
        {
            return true;
        }

        if ((other == null) || (other.getClass() != this.getClass()))
        {
            return false;
        }

        TSPTimeStampResp that = (TSPTimeStampResp) other;
        // Responses are equal when their serialized byte forms match, so signing fields that do
        // not appear in the encoding play no part.
        return Utils.areEqual(Utils.toBytes(this), Utils.toBytes(that));
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("status = ");
        buff.append(status != null ? status.toString() : "null");
        buff.append(", ");
        buff.append("timeStampToken = ");
        // Prints the token only if it already exists, so toString never triggers signing.
        buff.append(timeStampToken != null ? timeStampToken.toString() : "null");
        return buff.toString();
    }



    protected void parseMessage(byte[] buf) throws IOException {

        ASN1SequenceInputStream ain = 
            new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(buf));


        // The status is the first, mandatory element of the sequence.
        status = new PKIStatusInfo(ain);

        // Any bytes left after the status mean the optional timeStampToken is present.
        if(ain.available() > 0) {

            timeStampToken = new CMSSignedDataContentInfo(ain);

            // The TSTInfo is decoded from the token's enclosed content, so it always describes
            // what was actually signed.
            tstInfo = new TSTInfo(Utils.toStream(timeStampToken.getEnclosed()));
            try
            {
                messageImprint = new MessageImprint(
                            tstInfo.getMessageImprintHashAlgID(), 
                            tstInfo.getMessageImprintHashMsg(), false);
            }
            catch (AlgorithmIdentifierException e) {
                throw new TSPFormatException(e);
            }

            /**
             * check for included certificate, does not have to == signerCert
             */
            Vector v;
            int i, size;

            if ((v = timeStampToken.getCertificates()) != null &&
                (size = v.size()) > 0) {
    
                // Takes the first certificate for which the token yields signer info. An
                // UnknownSignerException just means this certificate did not sign, so the loop
                // moves on to the next one.
                for (i = 0; i < size; i++) {
                    X509 tmp = (X509) v.elementAt(i);
                    try
                    {
                        CMSSignerInfo csi = timeStampToken.getSignerInfo(tmp);
                        if (csi != null) {
                          signerCert = tmp;
                          includeCert = true;
                          break;
                        }
                    } catch (UnknownSignerException e) {
                    } catch (AlgorithmIdentifierException e) {
                        throw new TSPFormatException(e);
                    }
                }
            }

            // The signing fields are copied from the first signer so that a later re-sign keeps
            // the same algorithms and attributes. signerKey is not set here, so re-signing needs
            // setSigningParameters.
            CMSSignerInfo csi = (CMSSignerInfo) timeStampToken.signers().nextElement();
            digestAlgId = csi.getDigestAlgID();

            digestEncryptionAlgId = csi.getDigestEncryptionAlgID();
            authenticatedAttributes = csi.getSignedAttributes();
            unauthenticatedAttributes = csi.getUnsignedAttributes();

            useSPKI64 = csi.isSPKI();
        }

        // The input is cached as received, so getEncoded returns the original bytes rather than a
        // fresh encoding.
        cache = buf.clone();
    }

    protected byte[] getEncoded() throws IOException {

        if(cache != null) {
            return cache.clone();
        }

        ASN1Sequence seq = new ASN1Sequence();

        // A response cannot be encoded without a status. The check runs before any signing is
        // attempted.
        if(status == null)
            throw new TSPFormatException("status field not set");

        seq.addElement(status);

        try {

            if(timeStampToken == null) {
                timeStampToken = generateTimeStampToken();
            }

            // The token is left out when no TSTInfo is set, which gives a status-only response
            // such as a rejection.
            if(timeStampToken != null) {
                seq.addElement(timeStampToken);
            }
        }
        catch(TSPException e) {
            // Only the message is kept when a signing failure is turned into an IOException.
            throw new IOException(e.getMessage());
        }


        cache = Utils.toBytes(seq);
        return cache.clone();

    }


    private void update() {
        cache = null;
    }

    private void updateTimeStampToken() {
        timeStampToken = null;
    }

    /**
     * Generates the mandatory timeStampToken.  If a TSTInfo has not been set this will return null. 
     */
    private CMSSignedDataContentInfo generateTimeStampToken() throws TSPException
    {
        // With no content there is nothing to sign.
        if(tstInfo == null)  {
            return null;
        }

        try {

            // The TSTInfo itself becomes the encapsulated content that is signed.
            CMSSignedDataContentInfo sci = new CMSSignedDataContentInfo(tstInfo);

            // Every signing field goes in as it stands, whether set by the constructor, by
            // setSigningParameters or by parseMessage.
            sci.addSignature(authenticatedAttributes, signerKey, 
                signerCert, digestAlgId, digestEncryptionAlgId,
                unauthenticatedAttributes, useSPKI64);

            if(includeCert) {
                sci.addCertificate(signerCert);
            }
            return sci;
        }
        catch(AlgorithmIdentifierException e) {
            // Each checked signing failure is mapped to a TSPException with a fixed message, and
            // the original exception is not attached.
            throw new TSPException("Digest algorithm not supported");
        }
        catch(InvalidKeyException e) {
            throw new TSPException("Private key is not valid");
        }
        catch(SignatureException e) {
            throw new TSPException("Signature algorithm not supported");
        }
    }



}
