/*
 * Runs an in-memory server speaking the MongoDB protocol on the default local port until killed.
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * MongoDB 替身（stand-in）：在 127.0.0.1:27017 启动 mongo-java-server 的内存后端，
 * 供本地测试和试运行代替真实的 MongoDB；数据不落盘，进程结束即丢失。
 */
public class MongoStandIn
{
    public static void main(String[] args) throws InterruptedException
    {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 27017);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:27017");
        Thread.currentThread().join();
    }
}
