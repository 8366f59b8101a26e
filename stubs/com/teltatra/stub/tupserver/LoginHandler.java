// Stand-in for the backend's loginNew/doLogin: keeps the GUID the client sends, or issues a new
// one (16 random non-zero bytes), and signs it as the client checks: 3DES under the zero key.
package com.teltatra.stub.tupserver;

import com.teltatra.basic.dau.GuidInfo;
import com.teltatra.basic.dau.LoginRequest;
import com.teltatra.basic.dau.LoginResponse;
import com.teltatra.core.utils.ByteUtils;
import com.teltatra.core.utils.cipher.DesUtils;
import com.teltatra.tup.tars.TarsUniPacket;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

class LoginHandler implements TupServer.Handler {
    @Override
    public String handle(TarsUniPacket req, TarsUniPacket rsp) throws Exception {
        LoginRequest login = req.getByClass("req", new LoginRequest());
        GuidInfo info = new GuidInfo();
        info.guid = login.guid;
        if (info.guid == null || info.guid.length != 16 || Arrays.equals(info.guid, new byte[16])) {
            info.guid = new byte[16];
            new SecureRandom().nextBytes(info.guid);
            info.guid[0] |= 1;
        }
        info.guidSignature = DesUtils.Des3Encrypt(new byte[24], info.guid, Cipher.ENCRYPT_MODE);
        LoginResponse response = new LoginResponse();
        response.guidInfo = info;
        rsp.put("rsp", response);
        return "loginType=" + login.loginType + " " + login.systemInfo + ", guid " + ByteUtils.byteToHexString(info.guid);
    }
}
