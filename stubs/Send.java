/*
 * Stand-in for the management server: sends one request, given in hex, to the agent and prints
 * the reply in hex. Run: java stubs/Send.java [host] port hex
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HexFormat;

public class Send
{
    public static void main(String[] args) throws Exception
    {
        String host = args.length > 2 ? args[0] : "localhost";
        int port = Integer.parseInt(args[args.length - 2]);
        try (Socket s = new Socket(host, port)) {
            OutputStream out = s.getOutputStream();
            out.write(HexFormat.of().parseHex(args[args.length - 1].replaceAll("\\s", "")));
            s.shutdownOutput();
            InputStream in = s.getInputStream();
            System.out.println(HexFormat.of().formatHex(in.readAllBytes()));
        }
    }
}
