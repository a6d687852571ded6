package nsqstub;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for nsqd and nsqlookupd, which cannot be had here; it is not NSQ. It speaks the parts
 * of nsqd's TCP protocol V2 that nsq-client sends (magic, IDENTIFY, SUB, RDY, FIN, REQ, TOUCH, NOP,
 * CLS, PUB, MPUB) and answers nsqlookupd's GET /lookup?topic= with its own TCP address. Messages
 * are queued in memory: each channel of a topic gets every message, a topic without channels keeps
 * them until its first channel, and one subscriber of a channel gets each within its RDY count.
 */
public class NsqStub implements Closeable {

    private static final String HOST = "127.0.0.1";
    private static final long MSG_TIMEOUT_MILLIS = 60_000;
    private static final long HEARTBEAT_MILLIS = 30_000;
    private static final int FRAME_RESPONSE = 0;
    private static final int FRAME_ERROR = 1;
    private static final int FRAME_MESSAGE = 2;

    private final ServerSocket tcp;
    private final HttpServer http;
    private final ExecutorService connections = Executors.newCachedThreadPool(daemon());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon());
    private final Map<String, Topic> topics = new HashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public NsqStub(int tcpPort, int httpPort) throws IOException {
        tcp = new ServerSocket(tcpPort, 50, InetAddress.getByName(HOST));
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/lookup", exchange -> {
            // nsqlookupd answers 404 TOPIC_NOT_FOUND for a topic no nsqd has registered; this stub
            // ignores the topic parameter and always names itself as the only producer, with no
            // channels.
            byte[] body = String.format("{\"channels\":[],\"producers\":[{\"remote_address\":\"%1$s:%2$d\","
                    + "\"hostname\":\"%1$s\",\"broadcast_address\":\"%1$s\",\"tcp_port\":%2$d,\"http_port\":%3$d,"
                    + "\"version\":\"stub\"}]}", HOST, tcpPort(), httpPort()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.setExecutor(connections);
        http.start();
        connections.execute(this::accept);
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        tcp.close();
        timer.shutdownNow();
        connections.shutdownNow();
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                connections.execute(() -> serve(new Client(socket)));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Client client) {
        try (Socket socket = client.socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!"  V2".equals(new String(magic, StandardCharsets.US_ASCII))) {
                client.send(FRAME_ERROR, "E_BAD_PROTOCOL");
                return;
            }
            client.heartbeat = timer.scheduleAtFixedRate(() -> client.trySend(FRAME_RESPONSE, "_heartbeat_"),
                    HEARTBEAT_MILLIS, HEARTBEAT_MILLIS, TimeUnit.MILLISECONDS);
            while (command(client, readLine(in).split(" "), in)) {
                // next command
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            disconnect(client);
        }
    }

    private boolean command(Client client, String[] line, DataInputStream in) throws IOException {
        switch (line[0]) {
            case "IDENTIFY":
                // The IDENTIFY body is read and ignored: nsqd applies requested settings such as
                // heartbeat_interval and msg_timeout and sends JSON only when feature_negotiation
                // is asked for, while this stub always sends the same JSON and keeps its fixed 30
                // s heartbeat and 60 s message timeout.
                readBody(in);
                client.send(FRAME_RESPONSE, "{\"max_rdy_count\":2500,\"version\":\"stub\",\"max_msg_timeout\":900000,"
                        + "\"msg_timeout\":" + MSG_TIMEOUT_MILLIS + ",\"tls_v1\":false,\"deflate\":false,\"snappy\":false,"
                        + "\"auth_required\":false}");
                return true;
            case "SUB":
                // nsqd allows one SUB per connection and checks topic and channel names; this stub
                // accepts any names and repeated SUBs.
                subscribe(client, line[1], line[2]);
                client.send(FRAME_RESPONSE, "OK");
                return true;
            case "RDY":
                // nsqd refuses a count above max_rdy_count with E_INVALID; this stub takes any
                // value.
                ready(client, Integer.parseInt(line[1]));
                return true;
            case "FIN":
                return settle(client, line[1], -1) || client.trySend(FRAME_ERROR, "E_FIN_FAILED " + line[1]);
            case "REQ":
                // nsqd refuses a negative or too long delay with E_INVALID; here a negative delay
                // drops the message as FIN does.
                return settle(client, line[1], Long.parseLong(line[2])) || client.trySend(FRAME_ERROR, "E_REQ_FAILED " + line[1]);
            case "TOUCH":
                return touch(client, line[1]) || client.trySend(FRAME_ERROR, "E_TOUCH_FAILED " + line[1]);
            case "NOP":
                return true;
            case "CLS":
                closing(client);
                client.send(FRAME_RESPONSE, "CLOSE_WAIT");
                return true;
            case "PUB":
                publish(line[1], List.of(readBody(in)));
                client.send(FRAME_RESPONSE, "OK");
                return true;
            case "MPUB":
                // nsqd checks this total body size against the bodies that follow; this stub reads
                // and ignores it.
                in.readInt();
                List<byte[]> bodies = new ArrayList<>();
                for (int count = in.readInt(); count > 0; count--) {
                    bodies.add(readBody(in));
                }
                publish(line[1], bodies);
                client.send(FRAME_RESPONSE, "OK");
                return true;
            default:
                client.send(FRAME_ERROR, "E_INVALID invalid command " + line[0]);
                return false;
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            line.append((char) b);
        }
        return line.toString().trim();
    }

    private static byte[] readBody(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return body;
    }

    private synchronized Topic topic(String name) {
        return topics.computeIfAbsent(name, n -> new Topic());
    }

    private synchronized void subscribe(Client client, String topicName, String channelName) {
        Topic topic = topic(topicName);
        Channel channel = topic.channels.computeIfAbsent(channelName, n -> new Channel());
        channel.queue.addAll(topic.waiting);
        topic.waiting.clear();
        channel.subscribers.add(client);
        client.channel = channel;
    }

    private synchronized void publish(String topicName, List<byte[]> bodies) {
        Topic topic = topic(topicName);
        for (byte[] body : bodies) {
            String id = String.format("%016x", ids.incrementAndGet());
            if (topic.channels.isEmpty()) {
                topic.waiting.add(new Message(id, body));
            }
            for (Channel channel : topic.channels.values()) {
                channel.queue.add(new Message(id, body));
            }
        }
        topic.channels.values().forEach(this::dispatch);
    }

    private synchronized void ready(Client client, int count) {
        client.rdy = count;
        if (client.channel != null) {
            dispatch(client.channel);
        }
    }

    private synchronized void closing(Client client) {
        client.closing = true;
    }

    /**
     * FIN (delay below 0) forgets an in-flight message; REQ puts it back after the delay.
     */
    private synchronized boolean settle(Client client, String id, long delayMillis) {
        Message message = client.inFlight.remove(id);
        if (message == null) {
            return false;
        }
        message.timeout.cancel(false);
        Channel channel = client.channel;
        if (delayMillis == 0) {
            channel.queue.add(message);
        } else if (delayMillis > 0) {
            timer.schedule(() -> requeue(channel, message), delayMillis, TimeUnit.MILLISECONDS);
        }
        dispatch(channel);
        return true;
    }

    private synchronized boolean touch(Client client, String id) {
        Message message = client.inFlight.get(id);
        if (message == null) {
            return false;
        }
        message.timeout.cancel(false);
        message.timeout = timer.schedule(() -> timeout(client, message), MSG_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        return true;
    }

    private synchronized void timeout(Client client, Message message) {
        if (client.inFlight.remove(message.id, message)) {
            requeue(client.channel, message);
        }
    }

    private synchronized void requeue(Channel channel, Message message) {
        channel.queue.add(message);
        dispatch(channel);
    }

    private synchronized void disconnect(Client client) {
        if (client.heartbeat != null) {
            client.heartbeat.cancel(false);
        }
        if (client.channel != null) {
            client.channel.subscribers.remove(client);
            for (Message message : client.inFlight.values()) {
                message.timeout.cancel(false);
                client.channel.queue.add(message);
            }
            client.inFlight.clear();
            dispatch(client.channel);
        }
    }

    /**
     * Hands queued messages round the channel's subscribers, each up to its RDY count in flight.
     */
    private synchronized void dispatch(Channel channel) {
        while (!channel.queue.isEmpty()) {
            Client client = null;
            for (int i = 0; i < channel.subscribers.size() && client == null; i++) {
                Client next = channel.subscribers.get(Math.floorMod(channel.next++, channel.subscribers.size()));
                if (!next.closing && next.inFlight.size() < next.rdy) {
                    client = next;
                }
            }
            if (client == null) {
                return;
            }
            Message message = channel.queue.poll();
            message.attempts++;
            client.inFlight.put(message.id, message);
            Client owner = client;
            message.timeout = timer.schedule(() -> timeout(owner, message), MSG_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            byte[] id = message.id.getBytes(StandardCharsets.US_ASCII);
            byte[] frame = new byte[8 + 2 + id.length + message.body.length];
            java.nio.ByteBuffer.wrap(frame).putLong(message.timestamp).putShort((short) message.attempts).put(id).put(message.body);
            client.trySend(FRAME_MESSAGE, frame);
        }
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return runnable -> {
            Thread thread = new Thread(runnable, "nsq-stub");
            thread.setDaemon(true);
            return thread;
        };
    }

    public static void main(String[] args) throws IOException {
        NsqStub stub = new NsqStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("NSQ stand-in: nsqd " + HOST + ":" + stub.tcpPort() + ", nsqlookupd " + HOST + ":" + stub.httpPort());
    }

    private static final class Topic {
        final Deque<Message> waiting = new ArrayDeque<>();
        final Map<String, Channel> channels = new LinkedHashMap<>();
    }

    private static final class Channel {
        final Deque<Message> queue = new ArrayDeque<>();
        final List<Client> subscribers = new ArrayList<>();
        int next;
    }

    private static final class Message {
        final String id;
        final byte[] body;
        /**
         * nsqd stamps messages with nanosecond time; this stub has only millisecond precision,
         * expressed in nanoseconds.
         */
        final long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        int attempts;
        ScheduledFuture<?> timeout;

        Message(String id, byte[] body) {
            this.id = id;
            this.body = body;
        }
    }

    private static final class Client {
        final Socket socket;
        final Map<String, Message> inFlight = new LinkedHashMap<>();
        Channel channel;
        int rdy;
        boolean closing;
        ScheduledFuture<?> heartbeat;

        Client(Socket socket) {
            this.socket = socket;
        }

        void send(int type, String data) throws IOException {
            send(type, data.getBytes(StandardCharsets.UTF_8));
        }

        synchronized void send(int type, byte[] data) throws IOException {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(4 + data.length);
            out.writeInt(type);
            out.write(data);
            out.flush();
        }

        boolean trySend(int type, String data) {
            return trySend(type, data.getBytes(StandardCharsets.UTF_8));
        }

        boolean trySend(int type, byte[] data) {
            try {
                send(type, data);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
