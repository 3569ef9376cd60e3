package com.syrorio.jbroker.security.SSL;

import com.syrorio.jbroker.api.security.CipherSuite;

import java.io.IOException;

public interface SSLClientEndPoint {
  /**
   * Returns the <code>CipherSuite</code> used by this client endpoint's connection.
   *
   * @return The <code>CipherSuite</code> used for communications with the server
   */
  public CipherSuite getCipherSuite() throws IOException;

  /**
   * Returns the peer's certificate chain for this client endpoint's connection.
   * Certificates are encoded in byte arrays.
   *
   * @return the peer's certificate chain
   */
  public byte[][] getCertificateChain() throws IOException;
}
