// Stand-in for the i3D vending machine (a device, not rebuilt here). It sits at the far end of
// the Bluetooth link and speaks BluetoothClient's wire format: 4 x STX, the gzipped request
// "HTTP {method, url, data}", 4 x ETX; it answers "HTTP OK {json}" framed the same way, or
// "HTTP 400/404 ..." for a request it cannot serve. Its local API (vm, slots, products, images,
// stocks) answers from state held in memory, seeded from machine.json beside this file.
package standin;

import co.lujun.lmbluetoothsdk.BluetoothController;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class VendingMachine implements BluetoothController.Peer {
    private static final String API = "/i3d/vending/api/";
    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("yyyy-M-d");

    final ObjectMapper json = new ObjectMapper();
    private final ObjectNode state;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    public VendingMachine(Path seed) throws IOException {
        state = (ObjectNode) json.readTree(Files.readAllBytes(seed));
    }

    /** The CMS address that the machine's settings hand out; it ends with a slash. */
    public synchronized void setCmsPath(String cmsPath) {
        ((ObjectNode) state.get("settings")).put("cms_path", cmsPath);
    }

    @Override
    public void receive(byte[] data, Consumer<byte[]> reply) {
        for (byte b : data) {
            frame.write(b);
            byte[] bytes = frame.toByteArray();
            if (endsWithRun(bytes, 2)) {
                frame.reset();
            } else if (endsWithRun(bytes, 3)) {
                frame.reset();
                reply.accept(frame(answer(bytes)));
            }
        }
    }

    private static boolean endsWithRun(byte[] bytes, int marker) {
        if (bytes.length < 4) return false;
        for (int i = bytes.length - 4; i < bytes.length; i++) {
            if (bytes[i] != marker) return false;
        }
        return true;
    }

    private static byte[] frame(String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{2, 2, 2, 2});
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
            gzip.finish();
            out.write(new byte[]{3, 3, 3, 3});
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String answer(byte[] framed) {
        try {
            byte[] payload = java.util.Arrays.copyOf(framed, framed.length - 4);
            String text = new String(new GZIPInputStream(new ByteArrayInputStream(payload)).readAllBytes(),
                    StandardCharsets.UTF_8);
            if (!text.startsWith("HTTP ")) return "HTTP 400 Not a request";
            JsonNode request = json.readTree(text.substring(5));
            // The app puts values into its URLs as they are, spaces included.
            URI uri = URI.create(request.get("url").asText().replace(" ", "%20"));
            if (!uri.getPath().startsWith(API)) return "HTTP 404 Not found";
            JsonNode result = handle(uri.getPath().substring(API.length()), query(uri.getRawQuery()),
                    request.path("data"));
            return result == null ? "HTTP 404 Not found" : "HTTP OK " + json.writeValueAsString(result);
        } catch (Exception e) {
            return "HTTP 400 " + e;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private synchronized JsonNode handle(String path, Map<String, String> params, JsonNode data) throws IOException {
        ObjectNode reply = json.createObjectNode().put("status", "OK");
        ObjectNode result = json.createObjectNode();
        switch (path) {
            case "vm":
                return reply.put("status", "1").setAll(Map.of("vm", state.get("vm"), "settings", state.get("settings")));
            case "slot/all":
                return reply.set("result", state.get("slots"));
            case "slot_stock_summary":
                for (JsonNode slot : state.get("slots")) {
                    List<JsonNode> stocks = stocksIn(slot.get("id").asLong());
                    ObjectNode summary = result.putObject(slot.get("id").asText());
                    summary.set("last_product_id", slot.get("last_product_id"));
                    if (!stocks.isEmpty()) {
                        summary.set("product_in_front", stocks.get(0).get("product_id"));
                        summary.put("count", stocks.size());
                    }
                }
                return reply.set("result", result);
            case "slot_availability_summary":
                for (JsonNode slot : state.get("slots")) {
                    int expired = 0;
                    List<JsonNode> stocks = stocksIn(slot.get("id").asLong());
                    for (JsonNode stock : stocks) {
                        if (isExpired(stock.path("expiry_date").asText())) expired++;
                    }
                    result.putObject(slot.get("id").asText())
                            .put("available", stocks.size() - expired).put("expired", expired);
                }
                return reply.set("result", result);
            case "product_summary/all":
                for (JsonNode product : state.get("products")) result.set(product.get("id").asText(), product);
                return reply.set("result", result);
            case "product_image/all":
                for (JsonNode image : state.get("images")) result.set(image.get("product_id").asText(), image);
                return reply.set("result", result);
            case "stock_void":
                return voidStock(params.get("stock_code"), reply);
            case "stock_create":
                ArrayNode stocks = (ArrayNode) json.readTree(data.get("stocks").asText());
                for (JsonNode stock : stocks) {
                    ((ArrayNode) state.get("stocks")).add(stock);
                    slot(stock.get("vm_slot_id").asLong()).set("last_product_id", stock.get("product_id"));
                }
                return reply;
            case "product_create":
                return createProduct(params, reply, result);
            default:
                if (!path.startsWith("stock/")) return null;
                String slotId = path.substring("stock/".length());
                result.putArray(slotId).addAll(stocksIn(Long.parseLong(slotId)));
                return reply.set("result", result);
        }
    }

    private JsonNode voidStock(String code, ObjectNode reply) {
        ArrayNode stocks = (ArrayNode) state.get("stocks");
        for (int i = 0; i < stocks.size(); i++) {
            if (stocks.get(i).path("code").asText().equals(code)) {
                stocks.remove(i);
                return reply;
            }
        }
        return reply.put("status", "FAIL").put("message", "Stock " + code + " is not in this machine.");
    }

    private JsonNode createProduct(Map<String, String> params, ObjectNode reply, ObjectNode result) {
        String sku = params.get("sku");
        if (product(sku) != null) {
            return reply.put("status", "FAIL").put("message", "SKU " + sku + " is already taken.");
        }
        long id = 0;
        for (JsonNode product : state.get("products")) id = Math.max(id, product.get("id").asLong());
        ObjectNode product = ((ArrayNode) state.get("products")).addObject().put("id", id + 1).put("sku", sku)
                .put("name", params.get("name")).put("fullname", params.get("fullname"))
                .put("description", params.get("description")).put("price", Double.parseDouble(params.get("price")))
                .put("status", "1");
        result.set(String.valueOf(id + 1), product);
        return reply.set("result", result);
    }

    private static boolean isExpired(String expiry) {
        try {
            return LocalDate.parse(expiry, EXPIRY).isBefore(LocalDate.now());
        } catch (Exception e) {
            return false;
        }
    }

    /** The stocks in a slot, front first. */
    public synchronized List<JsonNode> stocksIn(long slotId) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode stock : state.get("stocks")) {
            if (stock.path("vm_slot_id").asLong() == slotId) found.add(stock);
        }
        return found;
    }

    synchronized ObjectNode slot(long slotId) {
        for (JsonNode slot : state.get("slots")) {
            if (slot.get("id").asLong() == slotId) return (ObjectNode) slot;
        }
        return null;
    }

    synchronized JsonNode product(String sku) {
        for (JsonNode product : state.get("products")) {
            if (product.path("sku").asText().equals(sku)) return product;
        }
        return null;
    }

    public synchronized JsonNode get(String name) {
        return state.get(name);
    }
}
