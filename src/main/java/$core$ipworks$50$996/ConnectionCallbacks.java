package $core$ipworks$50$996;

/**
 * TLS status and the server certificate check. onVerify gets the certificate as base64 DER, its
 * subject and issuer; accept[0] comes preset to the default trust's verdict and decides whether
 * the connection goes on.
 */
public interface ConnectionCallbacks {
  void onStatus(String status);
  void onVerify(Object sender, String certificate, String subject, String issuer, boolean[] accept);
}
