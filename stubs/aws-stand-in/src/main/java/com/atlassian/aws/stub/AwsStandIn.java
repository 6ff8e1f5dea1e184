/*
 * Stand-in for the AWS services that the 017_it goals call (EC2, CloudFormation, S3 and Systems
 * Manager), which cannot be reached here. One HTTPS server answers the SDK's requests for all four,
 * keeping their state in memory:
 *   EC2 (query API): CreateKeyPair, DeleteKeyPair, DescribeKeyPairs, DescribeInstances
 *   CloudFormation (query API): CreateStack creates the AWS::S3::Bucket and AWS::EC2::Instance
 *     resources of a JSON template (the instances with their Tags), DescribeStacks,
 *     ListStackResources, DeleteStack
 *   S3 (REST, path style): PUT, GET and DELETE of objects, listing of a bucket in pages of at most
 *     the page size (after the key given as marker)
 *   SSM (JSON API): SendCommand records the command for its instances, which no machine runs, and
 *     ListCommands reports it as done
 * Every request is logged to standard output. The SDK finds it through an endpoints override on its
 * class path that names https://127.0.0.1:<port> for the services of a region.
 * Usage: java -jar aws-stand-in.jar <port> <PKCS12 keystore> <keystore password> [<page size>, 1000]
 */
package com.atlassian.aws.stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AwsStandIn {
    private static final String TIME = "2026-01-01T00:00:00.000Z";

    private static final class Resource {
        final String logicalId;
        final String physicalId;
        final String type;

        Resource(String logicalId, String physicalId, String type) {
            this.logicalId = logicalId;
            this.physicalId = physicalId;
            this.type = type;
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, String> keyPairs = new TreeMap<>();
    private final Map<String, List<Resource>> stacks = new LinkedHashMap<>();
    /** instance id to its tags */
    private final Map<String, Map<String, String>> instances = new LinkedHashMap<>();
    /** bucket to key to content */
    private final Map<String, TreeMap<String, byte[]>> buckets = new HashMap<>();
    private int pageSize = 1000;
    private final Map<String, JsonObject> commands = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[2].toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final AwsStandIn standIn = new AwsStandIn();
        if (args.length > 3) {
            standIn.pageSize = Integer.parseInt(args[3]);
        }
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            final String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            final byte[] body = readAll(exchange.getRequestBody());
            if (target != null && target.startsWith("AmazonSSM.")) {
                ssm(exchange, target.substring("AmazonSSM.".length()), JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            } else if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/")) {
                final Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                final String action = form.get("Action");
                System.out.println(action + " " + form);
                if (form.containsKey("Version") && form.get("Version").startsWith("2010-05-15")) {
                    cloudFormation(exchange, action, form);
                } else {
                    ec2(exchange, action, form);
                }
            } else {
                s3(exchange, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, "text/plain", e.toString());
        }
    }

    private void ec2(HttpExchange exchange, String action, Map<String, String> form) throws Exception {
        final String xmlns = " xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"";
        if ("CreateKeyPair".equals(action)) {
            final String name = form.get("KeyName");
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            final String material = "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----";
            keyPairs.put(name, "key-" + ids.incrementAndGet());
            respond(exchange, 200, "text/xml", "<CreateKeyPairResponse" + xmlns + "><requestId>" + ids.incrementAndGet() + "</requestId><keyName>" + name
                    + "</keyName><keyFingerprint>00:00</keyFingerprint><keyMaterial>" + material + "</keyMaterial><keyPairId>" + keyPairs.get(name)
                    + "</keyPairId></CreateKeyPairResponse>");
        } else if ("DeleteKeyPair".equals(action)) {
            keyPairs.remove(form.get("KeyName"));
            respond(exchange, 200, "text/xml", "<DeleteKeyPairResponse" + xmlns + "><requestId>1</requestId><return>true</return></DeleteKeyPairResponse>");
        } else if ("DescribeKeyPairs".equals(action)) {
            final StringBuilder items = new StringBuilder();
            keyPairs.forEach((name, id) -> items.append("<item><keyName>").append(name).append("</keyName><keyPairId>").append(id).append("</keyPairId></item>"));
            respond(exchange, 200, "text/xml", "<DescribeKeyPairsResponse" + xmlns + "><requestId>1</requestId><keySet>" + items + "</keySet></DescribeKeyPairsResponse>");
        } else if ("DescribeInstances".equals(action)) {
            final StringBuilder items = new StringBuilder();
            for (Map.Entry<String, String> parameter : form.entrySet()) {
                final Map<String, String> tags = parameter.getKey().startsWith("InstanceId.") ? instances.get(parameter.getValue()) : null;
                if (tags != null) {
                    items.append("<item><instanceId>").append(parameter.getValue()).append("</instanceId><ipAddress>127.0.0.1</ipAddress><tagSet>");
                    tags.forEach((key, value) -> items.append("<item><key>").append(key).append("</key><value>").append(value).append("</value></item>"));
                    items.append("</tagSet></item>");
                }
            }
            respond(exchange, 200, "text/xml", "<DescribeInstancesResponse" + xmlns + "><requestId>1</requestId><reservationSet><item><reservationId>r-1</reservationId><instancesSet>"
                    + items + "</instancesSet></item></reservationSet></DescribeInstancesResponse>");
        } else {
            respond(exchange, 400, "text/xml", "<Response><Errors><Error><Code>InvalidAction</Code><Message>" + action + "</Message></Error></Errors></Response>");
        }
    }

    private void cloudFormation(HttpExchange exchange, String action, Map<String, String> form) throws IOException {
        final String name = form.get("StackName");
        final String xmlns = " xmlns=\"http://cloudformation.amazonaws.com/doc/2010-05-15/\"";
        final String metadata = "<ResponseMetadata><RequestId>1</RequestId></ResponseMetadata>";
        if ("CreateStack".equals(action)) {
            final List<Resource> resources = new ArrayList<>();
            final JsonObject template = JsonParser.parseString(form.get("TemplateBody")).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : template.getAsJsonObject("Resources").entrySet()) {
                final JsonObject resource = entry.getValue().getAsJsonObject();
                final String type = resource.get("Type").getAsString();
                String physicalId = entry.getKey();
                if ("AWS::S3::Bucket".equals(type)) {
                    physicalId = (name + "-" + entry.getKey() + "-" + ids.incrementAndGet()).toLowerCase();
                    buckets.put(physicalId, new TreeMap<>());
                } else if ("AWS::EC2::Instance".equals(type)) {
                    physicalId = "i-" + ids.incrementAndGet();
                    final Map<String, String> tags = new TreeMap<>();
                    final JsonObject properties = resource.getAsJsonObject("Properties");
                    if (properties != null && properties.has("Tags")) {
                        properties.getAsJsonArray("Tags").forEach(tag -> tags.put(tag.getAsJsonObject().get("Key").getAsString(),
                                tag.getAsJsonObject().get("Value").getAsString()));
                    }
                    instances.put(physicalId, tags);
                }
                resources.add(new Resource(entry.getKey(), physicalId, type));
            }
            stacks.put(name, resources);
            respond(exchange, 200, "text/xml", "<CreateStackResponse" + xmlns + "><CreateStackResult><StackId>" + stackId(name)
                    + "</StackId></CreateStackResult>" + metadata + "</CreateStackResponse>");
        } else if (!stacks.containsKey(name)) {
            respond(exchange, 400, "text/xml", "<ErrorResponse" + xmlns + "><Error><Type>Sender</Type><Code>ValidationError</Code><Message>Stack with id "
                    + name + " does not exist</Message></Error><RequestId>1</RequestId></ErrorResponse>");
        } else if ("DescribeStacks".equals(action)) {
            respond(exchange, 200, "text/xml", "<DescribeStacksResponse" + xmlns + "><DescribeStacksResult><Stacks><member><StackName>" + name
                    + "</StackName><StackId>" + stackId(name) + "</StackId><StackStatus>CREATE_COMPLETE</StackStatus><CreationTime>" + TIME
                    + "</CreationTime></member></Stacks></DescribeStacksResult>" + metadata + "</DescribeStacksResponse>");
        } else if ("ListStackResources".equals(action)) {
            final StringBuilder members = new StringBuilder();
            for (Resource resource : stacks.get(name)) {
                members.append("<member><LogicalResourceId>").append(resource.logicalId).append("</LogicalResourceId><PhysicalResourceId>")
                        .append(resource.physicalId).append("</PhysicalResourceId><ResourceType>").append(resource.type)
                        .append("</ResourceType><ResourceStatus>CREATE_COMPLETE</ResourceStatus><LastUpdatedTimestamp>").append(TIME)
                        .append("</LastUpdatedTimestamp></member>");
            }
            respond(exchange, 200, "text/xml", "<ListStackResourcesResponse" + xmlns + "><ListStackResourcesResult><StackResourceSummaries>"
                    + members + "</StackResourceSummaries></ListStackResourcesResult>" + metadata + "</ListStackResourcesResponse>");
        } else if ("DeleteStack".equals(action)) {
            for (Resource resource : stacks.remove(name)) {
                buckets.remove(resource.physicalId);
                instances.remove(resource.physicalId);
            }
            respond(exchange, 200, "text/xml", "<DeleteStackResponse" + xmlns + ">" + metadata + "</DeleteStackResponse>");
        } else {
            respond(exchange, 400, "text/xml", "<ErrorResponse" + xmlns + "><Error><Code>InvalidAction</Code><Message>" + action + "</Message></Error></ErrorResponse>");
        }
    }

    private void s3(HttpExchange exchange, byte[] body) throws Exception {
        final String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
        final int slash = path.indexOf('/');
        final String bucketName = slash < 0 ? path : path.substring(0, slash);
        final String key = slash < 0 ? "" : path.substring(slash + 1);
        final TreeMap<String, byte[]> bucket = buckets.get(bucketName);
        final String method = exchange.getRequestMethod();
        System.out.println("S3 " + method + " " + bucketName + " " + key);
        if (bucket == null) {
            respond(exchange, 404, "application/xml", "<Error><Code>NoSuchBucket</Code><Message>" + bucketName + "</Message></Error>");
        } else if (key.isEmpty() && "GET".equals(method)) {
            final Map<String, String> query = parseForm(String.valueOf(exchange.getRequestURI().getRawQuery()));
            final String marker = query.getOrDefault("marker", "");
            final StringBuilder contents = new StringBuilder();
            int count = 0;
            String last = marker;
            for (Map.Entry<String, byte[]> object : bucket.tailMap(marker, false).entrySet()) {
                if (count++ == pageSize) {
                    break;
                }
                contents.append("<Contents><Key>").append(object.getKey()).append("</Key><LastModified>").append(TIME)
                        .append("</LastModified><ETag>&quot;").append(md5(object.getValue())).append("&quot;</ETag><Size>").append(object.getValue().length)
                        .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
                last = object.getKey();
            }
            final boolean truncated = count > pageSize;
            respond(exchange, 200, "application/xml", "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + bucketName
                    + "</Name><Prefix></Prefix><Marker>" + marker + "</Marker>" + (truncated ? "<NextMarker>" + last + "</NextMarker>" : "") + "<MaxKeys>" + pageSize
                    + "</MaxKeys><IsTruncated>" + truncated + "</IsTruncated>" + contents + "</ListBucketResult>");
        } else if ("PUT".equals(method)) {
            final byte[] content = "aws-chunked".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    || String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-content-sha256")).startsWith("STREAMING-") ? unchunk(body) : body;
            bucket.put(key, content);
            exchange.getResponseHeaders().add("ETag", "\"" + md5(content) + "\"");
            respond(exchange, 200, "application/xml", "");
        } else if ("GET".equals(method) && bucket.containsKey(key)) {
            final byte[] content = bucket.get(key);
            exchange.getResponseHeaders().add("ETag", "\"" + md5(content) + "\"");
            exchange.getResponseHeaders().add("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
            respond(exchange, 200, "application/octet-stream", content);
        } else if ("DELETE".equals(method)) {
            bucket.remove(key);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            respond(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>" + key + "</Message></Error>");
        }
    }

    private void ssm(HttpExchange exchange, String action, JsonObject request) throws IOException {
        System.out.println("SSM " + action + " " + request);
        final JsonObject response = new JsonObject();
        if ("SendCommand".equals(action)) {
            final JsonObject command = request.deepCopy();
            command.remove("TimeoutSeconds");
            command.addProperty("CommandId", "command-" + ids.incrementAndGet());
            command.addProperty("Status", "Success");
            command.addProperty("TargetCount", request.getAsJsonArray("InstanceIds").size());
            command.addProperty("CompletedCount", request.getAsJsonArray("InstanceIds").size());
            commands.put(command.get("CommandId").getAsString(), command);
            response.add("Command", command);
        } else if ("ListCommands".equals(action)) {
            final com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            final JsonObject command = commands.get(request.get("CommandId").getAsString());
            if (command != null) {
                list.add(command);
            }
            response.add("Commands", list);
        } else {
            response.addProperty("__type", "InvalidAction");
            respond(exchange, 400, "application/x-amz-json-1.1", new Gson().toJson(response));
            return;
        }
        respond(exchange, 200, "application/x-amz-json-1.1", new Gson().toJson(response));
    }

    /** The payload of an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" up to size 0. */
    private static byte[] unchunk(byte[] body) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (position < body.length) {
            int lineEnd = position;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            final String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
            final int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String stackId(String name) {
        return "arn:aws:cloudformation:it-local-1:000000000000:stack/" + name + "/1";
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        final Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        respond(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.getResponseHeaders().add("x-amzn-RequestId", "1");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
