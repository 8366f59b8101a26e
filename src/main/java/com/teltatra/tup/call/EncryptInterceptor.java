package com.teltatra.tup.call;

import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.crypto.TupEncryptor;

import java.io.IOException;

public class EncryptInterceptor implements TUPInterceptor {
  TupEncryptor encryptor;

  public EncryptInterceptor() {
  }

  public void decryptResponse(RequestBuilder request, Response2 response) {
    this.encryptor.decryptBody(request, response);
  }

  @Override
  public Response2 intercept(Chain chain) throws IOException {
    RequestBuilder request = chain.request();
    this.encryptor = new TupEncryptor();
    this.encryptor.prepareRequest(request, chain.client().rsaPublicKey());
    Response2 response2 = chain.proceed();
    this.encryptor.processResponse(request, response2);
    return response2;
  }
}
