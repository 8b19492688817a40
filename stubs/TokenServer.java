/*
 * Stand-in for the OAuth2 sign-in service, for running the service in OAuth2 mode on this machine.
 * It is not the real authorization server: it issues RS256-signed JWTs for the client-credentials
 * grant to one client, authenticated with HTTP basic, and serves its public key as a JWK set.
 * The key pair is made anew at every start.
 *
 * Run with the JDK alone: java stubs/TokenServer.java PORT CLIENT_ID CLIENT_SECRET
 *   POST /token  grant_type=client_credentials -> {"access_token": ..., "token_type": "Bearer", ...}
 *   GET  /jwks   -> {"keys": [the public key]}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

public class TokenServer {
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();
    private static final long EXPIRES_IN = 300;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String expectedClient = "Basic " + Base64.getEncoder()
            .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/jwks", exchange -> send(exchange, 200, "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"stub\","
            + "\"use\":\"sig\",\"alg\":\"RS256\",\"n\":\"" + unsigned(publicKey.getModulus())
            + "\",\"e\":\"" + unsigned(publicKey.getPublicExponent()) + "\"}]}"));
        // Any HTTP method is accepted here, whereas the OAuth2 standard allows only POST at the
        // token endpoint.
        server.createContext("/token", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!expectedClient.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\":\"invalid_client\"}");
            } else if (!Arrays.asList(URLDecoder.decode(form, StandardCharsets.UTF_8).split("&"))
                    .contains("grant_type=client_credentials")) {
                send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            } else {
                send(exchange, 200, "{\"access_token\":\"" + signedJwt(keyPair, args[1], port)
                    + "\",\"token_type\":\"Bearer\",\"expires_in\":" + EXPIRES_IN + "}");
            }
        });
        server.start();
        System.out.println("Token server stand-in listening on http://localhost:" + port);
    }

    private static String signedJwt(KeyPair keyPair, String subject, int port) {
        long now = System.currentTimeMillis() / 1000;
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"stub\"}";
        String claims = "{\"iss\":\"http://localhost:" + port + "\",\"sub\":\"" + subject
            + "\",\"iat\":" + now + ",\"exp\":" + (now + EXPIRES_IN) + "}";
        String content = encode(header) + "." + encode(claims);
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return content + "." + BASE64URL.encodeToString(signature.sign());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String encode(String json) {
        return BASE64URL.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    // A JWK holds the big-endian magnitude without the sign byte that toByteArray may add.
    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return BASE64URL.encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
