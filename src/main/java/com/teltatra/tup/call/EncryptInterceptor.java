/*
 * Wraps the network call in encryption: each intercept makes a new encryptor, prepares the request
 * with the client's RSA public key, proceeds, then has that encryptor process the response.
 * decryptResponse reuses the encryptor, so intercept must run on this instance first.
 */
package com.teltatra.tup.call;

import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.crypto.TupEncryptor;

import java.io.IOException;

public class EncryptInterceptor implements TUPInterceptor {
  TupEncryptor encryptor;

  public EncryptInterceptor() {
  }

  public void decryptResponse(RequestBuilder request, TUPResponse response) {
    this.encryptor.decryptBody(request, response);
  }

  @Override
  public TUPResponse intercept(Chain chain) throws IOException {
    RequestBuilder request = chain.request();
    this.encryptor = new TupEncryptor();
    this.encryptor.prepareRequest(request, chain.client().rsaPublicKey());
    TUPResponse response = chain.proceed();
    this.encryptor.processResponse(request, response);
    return response;
  }
}
