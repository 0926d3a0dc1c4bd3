package riaknode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shaded.com.bash.riak.protobuf.RiakKvPB.RpbContent;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbGetReq;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbGetResp;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbPutReq;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbPutResp;
import shaded.com.bash.riak.protobuf.RiakPB.RpbBucketProps;
import shaded.com.bash.riak.protobuf.RiakPB.RpbErrorResp;
import shaded.com.bash.riak.protobuf.RiakPB.RpbGetBucketReq;
import shaded.com.bash.riak.protobuf.RiakPB.RpbGetBucketResp;
import shaded.com.bash.riak.protobuf.RiakPB.RpbSetBucketReq;
import shaded.com.google.protobuf.ByteString;
import shaded.com.google.protobuf.MessageLite;

/**
 * STAND-IN for a Riak node, not Riak: a small in-memory node on a loopback port that answers the
 * protocol-buffers messages riak-client 1.4.4 sends for this library (bucket properties get and
 * set, get, put), with the message classes that ship inside the riak-client jar. Each key keeps
 * its values and a vector clock, here a counter: a put that carries the key's current clock
 * replaces all its values; one with no clock or an older one adds a sibling where allow_mult is
 * true and last_write_wins is false, and replaces the values otherwise. Nothing is persisted.
 */
public class RiakNode {

    private static final int ERROR_RESP = 0;
    private static final int GET_REQ = 9;
    private static final int GET_RESP = 10;
    private static final int PUT_REQ = 11;
    private static final int PUT_RESP = 12;
    private static final int GET_BUCKET_REQ = 19;
    private static final int GET_BUCKET_RESP = 20;
    private static final int SET_BUCKET_REQ = 21;
    private static final int SET_BUCKET_RESP = 22;

    // Riak's defaults; the client reads every quorum, and -3 stands for "quorum".
    private static final RpbBucketProps DEFAULT_PROPS = RpbBucketProps.newBuilder().setNVal(3).setAllowMult(false).setLastWriteWins(false)
            .setR(-3).setW(-3).setRw(-3).setDw(-3).setPr(0).setPw(0).build();

    private static class Values {
        long version;
        final List<RpbContent> contents = new ArrayList<>();

        ByteString vclock() {
            return ByteString.copyFrom(ByteBuffer.allocate(8).putLong(version).array());
        }
    }

    private final ServerSocket serverSocket;
    private final Map<ByteString, RpbBucketProps> buckets = new HashMap<>();
    private final Map<ByteString, Map<ByteString, Values>> data = new HashMap<>();

    private RiakNode(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Starts the node on the given loopback port, 0 for a free one, and returns at once.
     */
    public static RiakNode start(int port) throws IOException {
        final RiakNode node = new RiakNode(port);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                node.accept();
            }
        }, "riak-node");
        acceptor.setDaemon(true);
        acceptor.start();
        return node;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        RiakNode node = start(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
        System.out.println("Riak node stand-in listening on 127.0.0.1:" + node.getPort());
        Thread.currentThread().join();
    }

    private void accept() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                Thread connection = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "riak-node-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // One message is a 4-byte length, then the message code and its protocol-buffers body.
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                byte[] body = Arrays.copyOfRange(message, 1, message.length);
                int code = message[0];
                MessageLite reply;
                int replyCode;
                if (code == GET_BUCKET_REQ) {
                    reply = getBucket(RpbGetBucketReq.parseFrom(body));
                    replyCode = GET_BUCKET_RESP;
                } else if (code == SET_BUCKET_REQ) {
                    reply = setBucket(RpbSetBucketReq.parseFrom(body));
                    replyCode = SET_BUCKET_RESP;
                } else if (code == GET_REQ) {
                    reply = get(RpbGetReq.parseFrom(body));
                    replyCode = GET_RESP;
                } else if (code == PUT_REQ) {
                    reply = put(RpbPutReq.parseFrom(body));
                    replyCode = PUT_RESP;
                } else {
                    reply = RpbErrorResp.newBuilder().setErrmsg(ByteString.copyFromUtf8("unknown message code " + code)).setErrcode(1).build();
                    replyCode = ERROR_RESP;
                }
                byte[] replyBody = reply == null ? new byte[0] : reply.toByteArray();
                out.writeInt(replyBody.length + 1);
                out.write(replyCode);
                out.write(replyBody);
                out.flush();
            }
        } catch (IOException e) {
            // The client closed the connection.
        }
    }

    private synchronized RpbBucketProps props(ByteString bucket) {
        return buckets.containsKey(bucket) ? buckets.get(bucket) : DEFAULT_PROPS;
    }

    private synchronized RpbGetBucketResp getBucket(RpbGetBucketReq request) {
        return RpbGetBucketResp.newBuilder().setProps(props(request.getBucket())).build();
    }

    private synchronized MessageLite setBucket(RpbSetBucketReq request) {
        buckets.put(request.getBucket(), props(request.getBucket()).toBuilder().mergeFrom(request.getProps()).build());
        return null;
    }

    // A missing key answers with an empty body, which the client reads as not found.
    private synchronized MessageLite get(RpbGetReq request) {
        Values values = values(request.getBucket()).get(request.getKey());
        if (values == null) {
            return null;
        }
        return RpbGetResp.newBuilder().addAllContent(values.contents).setVclock(values.vclock()).build();
    }

    private synchronized MessageLite put(RpbPutReq request) {
        Map<ByteString, Values> bucket = values(request.getBucket());
        Values values = bucket.get(request.getKey());
        if (values == null) {
            values = new Values();
            bucket.put(request.getKey(), values);
        }
        RpbBucketProps props = props(request.getBucket());
        boolean current = request.hasVclock() && request.getVclock().equals(values.vclock());
        if (current || !props.getAllowMult() || props.getLastWriteWins()) {
            values.contents.clear();
        }
        values.contents.add(request.getContent());
        values.version++;
        if (!request.getReturnBody()) {
            return null;
        }
        return RpbPutResp.newBuilder().addAllContent(values.contents).setVclock(values.vclock()).build();
    }

    private Map<ByteString, Values> values(ByteString bucket) {
        if (!data.containsKey(bucket)) {
            data.put(bucket, new HashMap<ByteString, Values>());
        }
        return data.get(bucket);
    }

}
