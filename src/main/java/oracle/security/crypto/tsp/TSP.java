package oracle.security.crypto.tsp;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Object identifiers of the timestamp protocol.
 */
public class TSP
{
  /**
   * id-aa-signingCertificate (RFC 2634), the attribute that names the TSA's certificate.
   */
  public static final ASN1ObjectID id_aa_signingCertificate =
    new ASN1ObjectID ("1.2.840.113549.1.9.16.2.12");
}
