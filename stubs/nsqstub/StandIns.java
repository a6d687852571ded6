package nsqstub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.Properties;

/**
 * Launcher of the stand-ins for the example: the NSQ stand-in and mongo-java-server (memory
 * backend), on 127.0.0.1 at the ports that the given application.properties names.
 */
public class StandIns {

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        NsqStub nsq = new NsqStub(port(properties.getProperty("nsq.nsqd-addresses")), port(properties.getProperty("nsq.lookupd-addresses")));
        // MemoryBackend keeps everything in memory only, so unlike a real MongoDB each start
        // begins with empty databases.
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", URI.create(properties.getProperty("spring.data.mongodb.uri")).getPort());
        System.out.println("stand-ins ready: nsqd 127.0.0.1:" + nsq.tcpPort() + ", nsqlookupd 127.0.0.1:" + nsq.httpPort()
                + ", mongodb " + mongo.getLocalAddress());
    }

    private static int port(String address) {
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }
}
