// Stand-in for the CMS (a server, not rebuilt here): an HTTP server on a loopback port chosen at
// start, sharing the vending machine stand-in's state. It serves api/vending_stock_create.php
// (keycode and sku checked; a warning unless override=1 when the slot would go over its capacity;
// the new stocks, coded by the units' serial numbers in serial_no when given, else by
// VmStock.getCode), api/vending_stock_void.php (an unknown code is refused) and files/ (the
// placeholder image of each product's url_path).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorrirex.stockrefill.data.StockGenerate;
import com.lorrirex.stockrefill.data.orm.VmStock;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Cms {
    private final VendingMachine machine;
    private final Path files;
    private final HttpServer server;
    /** The codes of the stocks the CMS knows and has not voided. */
    private final Set<String> codes = new HashSet<>();
    private long nextStockId;
    private long nextGenerateId = 1;

    public Cms(VendingMachine machine, Path files) throws IOException {
        this.machine = machine;
        this.files = files.toAbsolutePath().normalize();
        for (JsonNode stock : machine.get("stocks")) {
            codes.add(stock.get("code").asText());
            nextStockId = Math.max(nextStockId, stock.get("id").asLong());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/vending_stock_create.php", exchange -> json(exchange, createStock(params(exchange))));
        server.createContext("/api/vending_stock_void.php", exchange -> json(exchange, voidStock(params(exchange))));
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The address the machine's settings hand out as cms_path. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> params(HttpExchange exchange) {
        return VendingMachine.query(exchange.getRequestURI().getRawQuery());
    }

    private synchronized Object createStock(Map<String, String> params) {
        ObjectNode reply = machine.json.createObjectNode();
        JsonNode product = machine.product(params.get("sku"));
        ObjectNode slot = machine.slot(Long.parseLong(params.get("vm_slot_id")));
        int quantity = Integer.parseInt(params.get("quantity"));
        String serials = params.getOrDefault("serial_no", "");
        if (!machine.get("vm").get("keycode").asText().equals(params.get("keycode"))) {
            return reply.put("status", "FAIL").put("message", "Unknown vending machine keycode.");
        }
        if (product == null || slot == null) {
            return reply.put("status", "FAIL").put("message", "Unknown product or slot.");
        }
        int held = machine.stocksIn(slot.get("id").asLong()).size();
        int capacity = slot.get("capacity").asInt();
        if (!"1".equals(params.get("override")) && held + quantity > capacity) {
            return reply.put("status", "WARNING").put("message", "Slot " + slot.get("label").asText()
                    + " holds " + held + " of " + capacity + "; adding " + quantity + " goes over its capacity.");
        }
        StockGenerate generate = new StockGenerate();
        generate.id = nextGenerateId++;
        generate.ref = "GEN" + generate.id;
        generate.product_id = product.get("id").asText();
        generate.vm_slot_id = slot.get("id").asText();
        generate.total = String.valueOf(quantity);
        generate.status = "1";
        generate.generate_by = params.get("keycode");
        List<VmStock> stocks = new ArrayList<>();
        for (int i = 0; i < quantity; i++) {
            VmStock stock = new VmStock();
            stock.id = ++nextStockId;
            stock.vm_id = machine.get("vm").get("id").asLong();
            stock.product_id = product.get("id").asLong();
            stock.vm_slot_id = slot.get("id").asLong();
            stock.expiry_date = params.get("expiry_date");
            stock.date_created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            stock.status = "1";
            stock.generate_id = String.valueOf(generate.id);
            stock.generate_ref = generate.ref;
            stock.code = serials.isEmpty() ? VmStock.getCode(stock) : serials.split(",")[i];
            codes.add(stock.code);
            stocks.add(stock);
        }
        reply.put("status", "OK").putPOJO("stock_generate", generate).putPOJO("stocks", stocks);
        return reply;
    }

    private synchronized Object voidStock(Map<String, String> params) {
        ObjectNode reply = machine.json.createObjectNode();
        String code = params.get("stock_code");
        if (!codes.remove(code)) {
            return reply.put("status", "FAIL").put("message", "Stock code " + code + " is unknown or already void.");
        }
        return reply.put("status", "OK");
    }

    private void json(HttpExchange exchange, Object reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, machine.json.writeValueAsBytes(reply));
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
