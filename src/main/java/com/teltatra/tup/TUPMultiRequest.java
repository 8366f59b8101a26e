/*
 * Batches several TUPRequests, keyed by request id, into one request whose body is the
 * sub-requests' encodings merged in id order. The reply arrives as a list of response packets. The
 * shared transformer routes each packet to its sub-request by id, checks the servant and function
 * names, decodes it with that sub-request's own transformer and collects the results in a
 * SparseArray. onSuccess and onFailure then pass the outcome to each sub-request's transformer
 * before the optional observer runs, so a sub-request whose packet is missing still receives a
 * failure.
 */
package com.teltatra.tup;

import android.text.TextUtils;
import android.util.SparseArray;

import com.teltatra.core.utils.ByteUtils;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.call.ResponsePacket;
import com.teltatra.tup.call.ResponseTransformer;
import com.teltatra.tup.call.TUPException;
import com.teltatra.tup.tars.TarsStruct;
import com.teltatra.tup.tars.TarsUniPacket;

import java.util.ArrayList;
import java.util.List;

public class TUPMultiRequest extends ATUPRequest {
    /**
     * A single static transformer serves every instance; it keeps no state and reads everything
     * from the request it is given.
     */
    private static ResponseTransformer<SparseArray<TarsStruct>> responseTransformer = new ResponseTransformer<SparseArray<TarsStruct>>() {
        @Override
        public SparseArray<TarsStruct> transform(ATUPRequest request, List<ResponsePacket> response) {
            // A non-multi request, or a null or empty packet list, gives null.
            if (!(request instanceof TUPMultiRequest)) {
                return null;
            } else if (response != null && response.size() != 0) {
                TUPMultiRequest multiRequest = (TUPMultiRequest) request;
                SparseArray<TarsStruct> responseArray = new SparseArray();

                for (ResponsePacket packet : response) {
                    // Packets with an unknown id or mismatched names are dropped without a log.
                    // For example, a packet for id 7 when only ids 3 and 5 were added leaves no
                    // entry, and onSuccess later fails ids 3 and 5 if their packets are also
                    // missing.
                    int requestId = packet.getRequestId();
                    TUPRequest realRequest = multiRequest.requests.get(requestId);
                    if (realRequest != null && TextUtils.equals(packet.getFuncName(), realRequest.funcName())
                            && TextUtils.equals(packet.getServantName(), realRequest.serverName())) {
                        // Each sub-transformer receives a one-element list, the same shape a
                        // single request's reply has.
                        List packetList = new ArrayList();
                        packetList.add(packet);

                        try {
                            TarsStruct rsp = (TarsStruct) realRequest.transformer().transform(realRequest, packetList);
                            if (rsp != null) {
                                responseArray.append(requestId, rsp);
                            } else if (LogUtils.isLogEnable()) {
                                LogUtils.e("TUPMultiRequest", "rsp return    is null ===============" + realRequest.serverName() + "/" + realRequest.funcName());
                            }
                        } catch (Throwable e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                }
                return responseArray;
            } else {
                return null;
            }
        }

        @Override
        public void onFailure(ATUPRequest request, int code, Throwable t) {
            if (!(request instanceof TUPMultiRequest)) {
                return;
            }
            TUPMultiRequest multiRequest = (TUPMultiRequest) request;
            // The multi-request's code is set before any sub-request callback runs.
            multiRequest.responseCode(code);
            int size = multiRequest.requests.size();

            for (int i = 0; i < size; ++i) {
                TUPRequest realRequest = multiRequest.requests.valueAt(i);

                // Each callback is wrapped on its own, so one throwing transformer does not stop
                // the rest or the observer.
                try {
                    realRequest.transformer().onFailure(realRequest, code, t);
                } catch (Throwable e) {
                    LogUtils.printStackTrace(e);
                }
            }

            if (multiRequest.observer != null) {
                multiRequest.observer.onFailure(multiRequest, code, t);
            }
        }

        @Override
        public void onSuccess(ATUPRequest request, SparseArray<TarsStruct> response) {
            if (!(request instanceof TUPMultiRequest)) {
                return;
            }
            TUPMultiRequest multiRequest = (TUPMultiRequest) request;
            multiRequest.responseCode(TUPStatusCode.OK);
            int size = multiRequest.requests.size();

            for (int i = 0; i < size; ++i) {
                TUPRequest realRequest = multiRequest.requests.valueAt(i);
                if (realRequest != null) {
                    try {
                        // The lookup uses the sub-request's current id, while routing used the id
                        // it was added under, so ids must not change after addRequest.
                        TarsStruct rsp = response.get(realRequest.requestId());
                        if (rsp != null) {
                            realRequest.transformer().onSuccess(realRequest, rsp);
                        } else {
                            // A missing result fails only this sub-request, with UNKNOWN_ERROR,
                            // while the multi-request itself stays OK.
                            realRequest.transformer().onFailure(realRequest, TUPStatusCode.UNKNOWN_ERROR, new RuntimeException("Multi request,but request : " + realRequest + ", response is null"));
                        }
                    } catch (Throwable e) {
                        LogUtils.printStackTrace(e);
                    }
                }
            }

            if (multiRequest.observer != null) {
                multiRequest.observer.onSuccess(multiRequest);
            }
        }
    };
    /**
     * SparseArray keeps its keys sorted, and adding a request whose id is already present replaces
     * the earlier one.
     */
    final SparseArray<TUPRequest> requests;
    TUPMultiRequestObserver observer;

    public TUPMultiRequest(String service) {
        this.requests = new SparseArray<>();
    }

    public TUPMultiRequest addRequest(TUPRequest request) {
        if (request == null) {
            throw new IllegalStateException("Null request");
        } else {
            // Locked here and in requests() so that taking a copy does not interleave with an add.
            synchronized (this.requests) {
                requests.append(request.requestId(), request);
                return this;
            }
        }
    }

    @Override
    public byte[] encode(List<TUPContextData> contextDataList) {
        int size = this.requests.size();
        // TUPClientProxy already turns an empty batch into REQ_POST_NULL before encoding; this
        // throws REQ_MULTI_EMPTY if encode is reached anyway.
        if (size == 0) {
            throw new TUPException(TUPStatusCode.REQ_MULTI_EMPTY, "multi request,but not request");
        } else {
            List<byte[]> dataList = new ArrayList<>();

            // valueAt follows ascending key order, so the context data goes to the sub-request
            // with the lowest id.
            for (int i = 0; i < size; ++i) {
                TUPRequest request = this.requests.valueAt(i);
                byte[] data = null;
                // only the first packet carries the context data
                if (i == 0) {
                    data = request.encode(contextDataList);
                } else {
                    data = request.encode(null);
                }

                // A sub-request that encodes to null is left out of the body but still expects a
                // result, so onSuccess fails it for lack of a response.
                if (data != null) {
                    dataList.add(data);
                }
            }

            byte[] encodeData = null;

            // If every sub-request encoded to null, the method returns null. Running out of memory
            // while merging becomes a TUPException with REQ_ENCODE_EXCEPTION.
            try {
                if (dataList.size() > 0) {
                    encodeData = ByteUtils.mergeListByteData(dataList);
                }

                return encodeData;
            } catch (OutOfMemoryError e) {
                throw new TUPException(TUPStatusCode.REQ_ENCODE_EXCEPTION, e);
            }
        }
    }

    @Override
    public int getPacketNum() {
        return this.requests.size();
    }

    @Override
    public ResponsePacket getResponsePacket() {
        // The batch reply is decoded with the same encode name that single requests use.
        TarsUniPacket encodePacket = new TarsUniPacket();
        encodePacket.setEncodeName(TUPRequest.ENCODE_NAME);
        return encodePacket;
    }

    public TUPMultiRequest observer(TUPMultiRequestObserver observer) {
        this.observer = observer;
        return this;
    }

    public TUPMultiRequest policy(Policy policy) {
        this.priority = policy;
        return this;
    }

    /**
     * Returns a copy in ascending id order, so later adds do not change the returned list.
     */
    public List<TUPRequest> requests() {
        List<TUPRequest> tupList = new ArrayList<>();

        synchronized (this.requests) {
            int size = this.requests.size();
            for (int i = 0; i < size; ++i) {
                tupList.add(this.requests.valueAt(i));
            }

            return tupList;
        }
    }

    @Override
    public ResponseTransformer transformer() {
        return responseTransformer;
    }
}
