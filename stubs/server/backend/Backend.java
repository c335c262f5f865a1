// Stand-in for the app's backend (not the real service): the rules of every path the app calls, worked on in-memory
// state seeded from data.json beside this file. StandInServer carries the HTTP; this class only sees parsed requests.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;

final class Backend {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FORM_DATE = DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A refusal, sent as {"result": false, "error": text} (with error_type when given). */
    static final class Fail extends RuntimeException {
        final String type;
        Fail(String text) { this(text, null); }
        Fail(String text, String type) { super(text); this.type = type; }
    }

    /** One request: query, form and multipart text fields in one map, file parts by name. */
    static final class Req {
        final Map<String, String> params;
        final Map<String, byte[]> files;
        Req(Map<String, String> params, Map<String, byte[]> files) { this.params = params; this.files = files; }
        String get(String name) { return params.get(name); }
        String need(String name) {
            String value = params.get(name);
            if (value == null || value.isBlank()) throw new Fail("Не заполнено поле " + name);
            return value;
        }
        int needInt(String name) {
            try { return Integer.parseInt(need(name).trim()); }
            catch (NumberFormatException e) { throw new Fail("Неверное значение поля " + name); }
        }
    }

    /** What goes back: a status, a content type and the bytes. */
    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Reply json(JsonObject o) { return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8)); }
        static Reply html(String s) { return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    }

    final String base;
    final JsonObject data;
    final Map<String, String> smsCodes = new HashMap<>();
    final Set<String> signedIn = new HashSet<>();
    /** The last client that signed in: the repositories' calls carry no phone, so they act for this one. */
    String current;
    Integer driverState;
    double[] gps;
    final Map<Long, Integer> orderStates = new HashMap<>();
    final JsonArray registrations = new JsonArray();
    /** Whether the driver has paid for the jumper; refused unless a test allows it. */
    boolean jumperAllowed;
    boolean down;
    boolean printCodes;
    private int nextId = 1000;
    private final Map<String, Function<Req, JsonElement>> routes = new HashMap<>();

    Backend(String base) {
        this.base = base;
        String text;
        try (InputStream in = Backend.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IllegalStateException("backend/data.json is not on the class path");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        data = JsonParser.parseString(text.replace("{base}", base)).getAsJsonObject();
        for (JsonElement c : data.getAsJsonArray("clients")) {
            JsonObject client = c.getAsJsonObject();
            for (String list : new String[]{"transactions", "checks", "tickets"})
                for (JsonElement e : client.getAsJsonArray(list)) datedFromDaysAgo(e.getAsJsonObject());
            for (JsonElement card : client.getAsJsonArray("cards")) card.getAsJsonObject().addProperty("updateTime", now());
        }
        for (String form : new String[]{"registration", "contract"})
            for (JsonElement f : data.getAsJsonObject(form).getAsJsonArray("fields")) withFieldDefaults(f.getAsJsonObject());
        routes();
    }

    /** The answer to one request, or null when no path matches. */
    Reply serve(String method, String path, Req r) {
        if (down) return new Reply(503, "text/plain; charset=utf-8", "Service Unavailable".getBytes(StandardCharsets.UTF_8));
        if (method.equals("GET") && path.startsWith("pages/")) {
            JsonElement page = data.getAsJsonObject("pages").get(path.substring(6));
            return page == null ? null : Reply.html(page.getAsString());
        }
        if (method.equals("GET") && path.matches("img/[0-9A-Fa-f]{6}\\.png")) return image(path.substring(4, 10));
        if (method.equals("GET") && path.startsWith("checks/")) return receipt(path.substring(7));
        Function<Req, JsonElement> route = routes.get(method + " " + path);
        if (route == null) return null;
        JsonObject reply = new JsonObject();
        try {
            JsonElement response = route.apply(r);
            reply.addProperty("result", true);
            reply.addProperty("error", "");
            if (response != null) reply.add("response", response);
        } catch (Fail f) {
            reply.addProperty("result", false);
            reply.addProperty("error", f.getMessage());
            if (f.type != null) reply.addProperty("error_type", f.type);
        }
        return Reply.json(reply);
    }

    private void routes() {
        // Login and registration
        routes.put("POST getCountries", r -> object("countries", data.get("countries").deepCopy()));
        routes.put("POST userRegister", this::userRegister);
        routes.put("POST userConfirm", this::userConfirm);
        routes.put("POST getBClientParks", r -> parksOf(known(r)));
        routes.put("POST registerClientPushToken", r -> { me(r).addProperty("pushToken", r.get("token")); return null; });
        routes.put("POST getBContractData", this::contractData);
        routes.put("POST validateBContract", r -> { me(r); checkFields(data.getAsJsonObject("contract").getAsJsonArray("fields"), r.need("fields")); return null; });
        routes.put("POST processBContract", this::processContract);
        routes.put("POST getBRegistrationOffer", r -> object("url", data.get("offerUrl")));
        routes.put("POST getBRegistrationData", r -> registrationData(r.get("fields") == null ? Map.of() : values(r.get("fields"))));
        routes.put("POST validateBRegistration", r -> { checkRegistration(r.need("fields")); return null; });
        routes.put("POST processBRegistration", this::processRegistration);
        routes.put("POST userLogout", this::userLogout);
        // Client, menu, contacts
        routes.put("POST GetBClientInfo", this::clientInfo);
        routes.put("GET getAppPages", r -> { me(r); return object("pages", data.get("appPages").deepCopy()); });
        routes.put("POST getBContactsUrl", r -> object("url", data.get("contactsUrl")));
        // Cards, balances, transactions, money
        routes.put("POST getBDriverBalances", r -> me(r).get("cards").deepCopy());
        routes.put("GET updatebalanceclient", r -> object("balance", card(current(r), r.need("cardId")).get("balance")));
        routes.put("POST GetBClientTransactions", this::transactions);
        routes.put("POST fillInBCard", this::fillIn);
        routes.put("POST CreateBTicket", this::createTicket);
        routes.put("GET getBTicketDescription", r -> { me(r); return object("text", data.get("ticketDescription")); });
        routes.put("GET getBClientTickets", r -> listed(data.get("ticketsPretext"), current(r).getAsJsonArray("tickets")));
        // Requisites
        routes.put("POST getBDriverRequisites", this::requisites);
        routes.put("POST getBDriverPaymentTypes", r -> { me(r); return paymentTypes(); });
        routes.put("POST addBDriverRequisite", r -> { saveRequisite(me(r), r, new JsonObject()); return null; });
        routes.put("POST updateBDriverRequisite", r -> { JsonObject c = me(r); saveRequisite(c, r, requisite(c, r.need("reqId"))); return null; });
        routes.put("POST removeBDriverRequisite", r -> { JsonObject c = me(r); c.getAsJsonArray("requisites").remove(requisite(c, r.need("reqId"))); return null; });
        // Checks
        routes.put("POST createBClientCheck", this::createCheck);
        routes.put("POST getBClientCheck", r -> { JsonObject check = check(me(r), r.need("checkId")); return pick(check, "id", "url"); });
        routes.put("POST removeBClientCheck", r -> { JsonObject c = me(r); c.getAsJsonArray("checks").remove(check(c, r.need("checkId"))); return null; });
        routes.put("GET getBClientChecks", r -> listed(data.get("checksPretext"), current(r).getAsJsonArray("checks")));
        // Dashboard, news, referral
        routes.put("POST getBStartWidgets", this::widgets);
        routes.put("POST getBNews", r -> { me(r); return data.get("news").deepCopy(); });
        routes.put("POST getReferralInfo", r -> { me(r); return data.getAsJsonObject("referral").get("info").deepCopy(); });
        routes.put("GET getReferralPeriods", this::referralPeriods);
        routes.put("GET getReferralHistoryByPeriod", this::referralHistory);
        // Taxi
        routes.put("GET updateBDriverState", this::driverState);
        routes.put("GET updateBDriverGps", this::gps);
        routes.put("GET updateClientOrderState", this::orderState);
        // Jumper
        routes.put("POST allowBJumper", r -> { me(r); if (!jumperAllowed) throw new Fail("Услуга не оплачена"); return null; });
    }

    // ---- clients and sign-in

    static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    JsonObject client(String phone) {
        return byId(data.getAsJsonArray("clients"), "phone", digits(phone));
    }

    /** The client named by the phone field, signed in or not. */
    private JsonObject known(Req r) {
        JsonObject client = client(r.need("phone"));
        if (client == null) throw new Fail("Водитель с номером " + r.get("phone") + " не найден", "phoneNotFound");
        return client;
    }

    /** The client named by the phone field, who must have confirmed the SMS code, in a park of theirs. */
    private JsonObject me(Req r) {
        JsonObject client = known(r);
        if (!signedIn.contains(client.get("phone").getAsString())) throw new Fail("Войдите по коду из СМС");
        String customerId = r.get("customerId");
        if (customerId != null && !customerId.isEmpty() && !contains(client.getAsJsonArray("parks"), customerId))
            throw new Fail("Водитель не подключён к парку " + customerId);
        return client;
    }

    /** For the repositories' calls, which send no phone: the client who signed in last. */
    private JsonObject current(Req r) {
        if (r.get("phone") != null) return me(r);
        if (current == null) throw new Fail("Войдите по коду из СМС");
        return client(current);
    }

    void signIn(String phone) {
        signedIn.add(digits(phone));
        current = digits(phone);
    }

    private JsonElement userRegister(Req r) {
        String phone = digits(r.need("phone"));
        if (phone.length() < 10) throw new Fail("Неверный номер телефона", "wrongPhone");
        // Login sends no checkClient and needs a known driver; registration (checkClient=0) takes any phone
        if (r.get("checkClient") == null && client(phone) == null)
            throw new Fail("Водитель с номером +" + phone + " не найден", "phoneNotFound");
        String code = String.format("%04d", RANDOM.nextInt(10000));
        smsCodes.put(phone, code);
        if (printCodes) System.out.println("SMS code for +" + phone + ": " + code);
        return object("needSmsVerification", new JsonPrimitive(1));
    }

    private JsonElement userConfirm(Req r) {
        String phone = digits(r.need("phone"));
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(r.need("code").trim())) throw new Fail("Неверный код");
        smsCodes.remove(phone);
        signIn(phone);
        return null;
    }

    private JsonElement userLogout(Req r) {
        String phone = digits(r.need("phone"));
        signedIn.remove(phone);
        if (phone.equals(current)) current = null;
        return null;
    }

    private JsonElement parksOf(JsonObject client) {
        JsonArray parks = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("parks"))
            if (contains(client.getAsJsonArray("parks"), p.getAsJsonObject().get("customerId").getAsString())) parks.add(p.deepCopy());
        return parks;
    }

    private JsonElement clientInfo(Req r) {
        JsonObject client = me(r);
        JsonObject info = client.getAsJsonObject("info").deepCopy();
        info.addProperty("phone", client.get("phone").getAsString());
        info.add("cards", client.get("cards").deepCopy());
        return info;
    }

    // ---- contract and registration forms

    private JsonElement contractData(Req r) {
        JsonObject client = me(r);
        String customerId = r.get("customerId");
        JsonObject contract = data.getAsJsonObject("contract").deepCopy();
        if (customerId != null && contains(client.getAsJsonArray("signedParks"), customerId)) {
            contract.addProperty("introText", "");
            contract.add("fields", null);
            contract.addProperty("showContract", false);
        }
        return contract;
    }

    private JsonElement processContract(Req r) {
        JsonObject client = me(r);
        String customerId = r.need("customerId");
        Map<String, String> values = checkFields(data.getAsJsonObject("contract").getAsJsonArray("fields"), r.need("fields"));
        JsonObject contract = new JsonObject();
        contract.addProperty("customerId", customerId);
        contract.add("fields", toJson(values));
        contract.add("files", names(r.files));
        if (!client.has("contracts")) client.add("contracts", new JsonArray());
        client.getAsJsonArray("contracts").add(contract);
        if (!contains(client.getAsJsonArray("signedParks"), customerId)) client.getAsJsonArray("signedParks").add(customerId);
        return null;
    }

    /** The registration form, with the values sent (by field id) and the select values that depend on them. */
    private JsonObject registrationData(Map<String, String> values) {
        JsonObject registration = data.getAsJsonObject("registration");
        JsonArray fields = registration.getAsJsonArray("fields").deepCopy();
        Map<String, String> byId = new HashMap<>();
        for (JsonElement e : fields) {
            JsonObject f = e.getAsJsonObject();
            String id = f.get("id").getAsString();
            if (values.containsKey(id)) f.addProperty("value", values.get(id));
            byId.put(id, f.get("value").getAsString());
        }
        for (JsonElement e : fields) {
            JsonObject f = e.getAsJsonObject();
            JsonObject from = f.has("valuesFrom") ? f.remove("valuesFrom").getAsJsonObject() : null;
            if (from == null) continue;
            JsonElement dependent = from.getAsJsonObject("map").get(byId.getOrDefault(from.get("field").getAsString(), ""));
            f.add("values", dependent == null ? new JsonArray() : dependent.deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("fields", fields);
        reply.add("driverAutoRegistration", registration.get("driverAutoRegistration"));
        return reply;
    }

    private Map<String, String> checkRegistration(String fieldsJson) {
        return checkFields(registrationData(values(fieldsJson)).getAsJsonArray("fields"), fieldsJson);
    }

    private JsonElement processRegistration(Req r) {
        Map<String, String> values = checkRegistration(r.need("fields"));
        String phone = digits(r.need("phone"));
        if (phone.length() < 10) throw new Fail("Неверный номер телефона");
        JsonObject registration = data.getAsJsonObject("registration");
        JsonObject record = new JsonObject();
        record.addProperty("phone", phone);
        record.add("fields", toJson(values));
        record.add("files", names(r.files));
        registrations.add(record);

        JsonObject reply = new JsonObject();
        JsonObject results = new JsonObject();
        boolean auto = registration.get("driverAutoRegistration").getAsInt() != 0;
        if (auto) {
            JsonObject client = client(phone);
            if (client == null) {
                client = new JsonObject();
                client.addProperty("id", String.valueOf(nextId++));
                client.addProperty("phone", phone);
                JsonArray parks = new JsonArray();
                for (JsonElement p : data.getAsJsonArray("parks")) parks.add(p.getAsJsonObject().get("customerId"));
                client.add("parks", parks);
                client.add("signedParks", new JsonArray());
                JsonObject info = registration.getAsJsonObject("clientInfo").deepCopy();
                for (Map.Entry<String, JsonElement> e : registration.getAsJsonObject("clientFields").entrySet())
                    info.addProperty(e.getKey(), values.getOrDefault(e.getValue().getAsString(), ""));
                client.add("info", info);
                for (String list : new String[]{"cards", "transactions", "requisites", "checks", "tickets"}) client.add(list, new JsonArray());
                data.getAsJsonArray("clients").add(client);
            }
            for (JsonElement p : data.getAsJsonArray("parks")) {
                JsonObject park = p.getAsJsonObject();
                JsonObject result = new JsonObject();
                result.add("name", park.get("name"));
                result.addProperty("ok", contains(client.getAsJsonArray("parks"), park.get("customerId").getAsString()));
                result.addProperty("comment", result.get("ok").getAsBoolean() ? "Вы подключены" : "Не удалось подключить");
                results.add(park.get("customerId").getAsString(), result);
            }
        }
        String comment = registration.get(auto ? "autoComment" : "comment").getAsString();
        reply.addProperty("autoReg", String.valueOf(auto));
        reply.add("autoRegResult", results);
        reply.addProperty("comment", comment);
        reply.addProperty("text", comment);
        reply.addProperty("url", "");
        reply.addProperty("urlText", "");
        return reply;
    }

    /** The values sent as JSON text [{"id","title","value"}], by id. */
    private static Map<String, String> values(String fieldsJson) {
        Map<String, String> values = new LinkedHashMap<>();
        try {
            for (JsonElement e : JsonParser.parseString(fieldsJson).getAsJsonArray()) {
                JsonObject f = e.getAsJsonObject();
                JsonElement value = f.get("value");
                values.put(f.get("id").getAsString(), value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        } catch (RuntimeException e) {
            throw new Fail("Неверный формат полей");
        }
        return values;
    }

    /** Checks the values sent against the form's fields: required ones filled, dates, phones and choices well-formed. */
    private static Map<String, String> checkFields(JsonArray form, String fieldsJson) {
        Map<String, String> values = values(fieldsJson);
        for (JsonElement e : form) {
            JsonObject f = e.getAsJsonObject();
            String type = f.get("type").getAsString();
            if (type.equals("html") || type.equals("file") || !f.get("visible").getAsBoolean()) continue;
            String title = f.get("title").getAsString().replaceAll("<[^>]*>", "");
            String value = values.getOrDefault(f.get("id").getAsString(), "").trim();
            boolean empty = type.equals("checkbox") ? !(value.equals("1") || value.equals("true")) : value.isEmpty();
            if (empty) {
                if (f.get("required").getAsBoolean()) throw new Fail("Заполните поле «" + title + "»");
                continue;
            }
            if (type.equals("date")) {
                try { LocalDate.parse(value, FORM_DATE); }
                catch (RuntimeException ex) { throw new Fail("Дата в поле «" + title + "» должна быть в виде ДД.ММ.ГГГГ"); }
            } else if (type.equals("phone") && digits(value).length() < 10) {
                throw new Fail("Неверный номер телефона в поле «" + title + "»");
            } else if (type.equals("select") && !contains(f.getAsJsonArray("values"), value)) {
                throw new Fail("Выберите значение поля «" + title + "» из списка");
            }
        }
        return values;
    }

    private static void withFieldDefaults(JsonObject f) {
        if (!f.has("placeholder")) f.addProperty("placeholder", "");
        if (!f.has("value")) f.addProperty("value", "");
        if (!f.has("submitOnChange")) f.addProperty("submitOnChange", false);
        if (!f.has("visible")) f.addProperty("visible", true);
        if (!f.has("required")) f.addProperty("required", false);
        if (!f.has("values")) f.add("values", new JsonArray());
    }

    // ---- cards, transactions, money

    private static JsonObject card(JsonObject client, String cardId) {
        JsonObject card = byId(client.getAsJsonArray("cards"), "id", cardId);
        if (card == null) throw new Fail("Карта " + cardId + " не найдена");
        return card;
    }

    private static BigDecimal balanceOf(JsonObject card) { return new BigDecimal(card.get("balance").getAsString()); }

    private void addToBalance(JsonObject card, BigDecimal amount, String providerId, String providerName, String comment, JsonObject client) {
        card.addProperty("balance", balanceOf(card).add(amount).setScale(2, RoundingMode.HALF_UP).toPlainString());
        card.addProperty("updateTime", now());
        JsonObject t = new JsonObject();
        t.add("cardId", card.get("id"));
        t.addProperty("date", now());
        t.addProperty("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        t.addProperty("providerId", providerId);
        t.addProperty("providerName", providerName);
        t.addProperty("comment", comment);
        client.getAsJsonArray("transactions").add(t);
    }

    private static int positiveAmount(Req r) {
        int amount = r.needInt("amount");
        if (amount <= 0) throw new Fail("Сумма должна быть больше нуля");
        return amount;
    }

    private JsonElement transactions(Req r) {
        JsonObject client = me(r);
        String cardId = r.get("cardId") == null ? "" : r.get("cardId");
        int offset = r.needInt("offsetDays"), limit = r.needInt("limitDays");
        LocalDate today = LocalDate.now();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : client.getAsJsonArray("transactions")) {
            JsonObject t = e.getAsJsonObject();
            long daysAgo = ChronoUnit.DAYS.between(LocalDateTime.parse(t.get("date").getAsString(), TIME).toLocalDate(), today);
            if ((cardId.isEmpty() || t.get("cardId").getAsString().equals(cardId)) && daysAgo >= offset && daysAgo < limit)
                found.add(pick(t, "amount", "date", "providerName", "providerId", "comment"));
        }
        found.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        JsonArray list = new JsonArray();
        found.forEach(list::add);
        return list;
    }

    /** Top-up: moves the amount from a deposit card (fromCardId) to the card. */
    private JsonElement fillIn(Req r) {
        JsonObject client = me(r);
        JsonObject target = card(client, r.need("cardId"));
        int amount = positiveAmount(r);
        String fromCardId = r.get("fromCardId");
        if (fromCardId == null || fromCardId.isEmpty()) throw new Fail("Выберите карту, с которой пополнить");
        JsonObject source = card(client, fromCardId);
        if (target.get("canDeposit").getAsInt() != 1) throw new Fail("Карту «" + target.get("name").getAsString() + "» нельзя пополнить");
        if (source.get("useForDeposit").getAsInt() != 1 || source == target)
            throw new Fail("С карты «" + source.get("name").getAsString() + "» нельзя пополнить");
        BigDecimal sum = BigDecimal.valueOf(amount);
        if (sum.compareTo(balanceOf(source)) > 0) throw new Fail("Сумма больше баланса карты «" + source.get("name").getAsString() + "»");
        String id = String.valueOf(nextId++);
        addToBalance(source, sum.negate(), target.get("id").getAsString(), target.get("name").getAsString(), "Пополнение " + id, client);
        addToBalance(target, sum, source.get("id").getAsString(), source.get("name").getAsString(), "Пополнение " + id, client);
        return null;
    }

    /** Withdrawal: lowers the card's balance and opens a ticket. */
    private JsonElement createTicket(Req r) {
        JsonObject client = me(r);
        if (!r.need("type").equals("2")) throw new Fail("Неизвестный тип заявки");
        JsonObject card = card(client, r.need("cardId"));
        int amount = positiveAmount(r);
        if (card.get("canWithdraw").getAsInt() != 1) throw new Fail("С карты «" + card.get("name").getAsString() + "» вывод недоступен");
        BigDecimal sum = BigDecimal.valueOf(amount);
        if (sum.compareTo(balanceOf(card)) > 0) throw new Fail("Сумма больше баланса карты");
        int id = nextId++;
        addToBalance(card, sum.negate(), "payout", "Вывод средств", "Заявка " + id, client);
        JsonObject ticket = data.getAsJsonObject("newTicketState").deepCopy();
        ticket.addProperty("id", String.valueOf(id));
        ticket.addProperty("date", now());
        ticket.addProperty("amount", amount);
        ticket.add("aggregator", card.get("name"));
        ticket.add("cardId", card.get("id"));
        client.getAsJsonArray("tickets").add(ticket);
        return object("messageId", new JsonPrimitive(id));
    }

    /** {pretext, items} with the items newest first. */
    private static JsonElement listed(JsonElement pretext, JsonArray items) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement e : items) sorted.add(pick(e.getAsJsonObject(), "id", "date", "amount", "aggregator", "state", "stateColor"));
        sorted.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        JsonArray list = new JsonArray();
        sorted.forEach(list::add);
        JsonObject reply = object("pretext", pretext);
        reply.add("items", list);
        return reply;
    }

    // ---- requisites

    private JsonObject paymentType(String id) {
        JsonObject type = byId(data.getAsJsonArray("paymentTypes"), "bPaymentTypeId", id);
        if (type == null) throw new Fail("Неизвестный способ выплаты");
        return type;
    }

    private JsonElement paymentTypes() {
        JsonArray types = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("paymentTypes")) {
            // A retired type is no longer offered, though requisites of that type are still listed
            if (e.getAsJsonObject().has("retired")) continue;
            JsonObject type = e.getAsJsonObject().deepCopy();
            type.addProperty("paymentTypeFields", type.get("paymentTypeFields").toString());
            types.add(type);
        }
        return types;
    }

    private static JsonObject requisite(JsonObject client, String id) {
        JsonObject requisite = byId(client.getAsJsonArray("requisites"), "id", id);
        if (requisite == null) throw new Fail("Реквизиты не найдены");
        return requisite;
    }

    private JsonElement requisites(Req r) {
        JsonObject client = me(r);
        JsonArray list = new JsonArray();
        for (JsonElement e : client.getAsJsonArray("requisites")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            JsonObject type = paymentType(q.get("bPaymentTypeId").getAsString());
            q.add("bDriverId", client.get("id"));
            q.add("paymentTypeName", type.get("paymentTypeName"));
            q.add("paymentTypeFields", type.get("paymentTypeFields").deepCopy());
            list.add(q);
        }
        return list;
    }

    private void saveRequisite(JsonObject client, Req r, JsonObject q) {
        JsonObject type = paymentType(r.need("paymentTypeId"));
        String account = r.need("accountNumber");
        JsonObject additional;
        try {
            additional = r.get("additional") == null ? new JsonObject() : JsonParser.parseString(r.get("additional")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail("Неверный формат поля additional");
        }
        boolean isDefault = "1".equals(r.get("isDefault"));
        JsonArray all = client.getAsJsonArray("requisites");
        if (isDefault) for (JsonElement e : all) e.getAsJsonObject().addProperty("isDefault", 0);
        if (!q.has("id")) {
            q.addProperty("id", "r" + nextId++);
            q.addProperty("removed", 0);
            all.add(q);
        }
        q.addProperty("bPaymentTypeId", type.get("bPaymentTypeId").getAsInt());
        q.addProperty("accountNumber", account);
        q.add("additional", additional);
        q.addProperty("isDefault", isDefault ? 1 : 0);
    }

    // ---- checks

    private static JsonObject check(JsonObject client, String id) {
        JsonObject check = byId(client.getAsJsonArray("checks"), "id", id);
        if (check == null) throw new Fail("Чек " + id + " не найден");
        return check;
    }

    private JsonElement createCheck(Req r) {
        JsonObject client = me(r);
        JsonObject card = card(client, r.need("cardId"));
        BigDecimal amount;
        try { amount = new BigDecimal(r.need("amount").trim().replace(',', '.')); }
        catch (NumberFormatException e) { throw new Fail("Неверная сумма"); }
        if (amount.signum() <= 0) throw new Fail("Сумма должна быть больше нуля");
        String clientPhone = digits(r.need("clientPhone"));
        if (clientPhone.length() < 10) throw new Fail("Неверный номер телефона пассажира");
        String id = "ch" + nextId++;
        JsonObject check = data.getAsJsonObject("newCheckState").deepCopy();
        check.addProperty("id", id);
        check.addProperty("date", now());
        check.addProperty("amount", amount.doubleValue());
        check.add("aggregator", card.get("name"));
        check.add("cardId", card.get("id"));
        check.addProperty("clientPhone", clientPhone);
        check.addProperty("url", base + "checks/" + id);
        client.getAsJsonArray("checks").add(check);
        JsonObject reply = pick(check, "id", "url");
        reply.add("creationDate", check.get("date"));
        return reply;
    }

    private Reply receipt(String id) {
        for (JsonElement c : data.getAsJsonArray("clients")) {
            JsonObject check = byId(c.getAsJsonObject().getAsJsonArray("checks"), "id", id);
            if (check != null)
                return Reply.html("<html><body><h1>Чек " + id + "</h1><p>" + check.get("date").getAsString() + "</p><p>"
                        + check.get("aggregator").getAsString() + ": " + check.get("amount").getAsString() + " ₽</p></body></html>");
        }
        return null;
    }

    // ---- dashboard, referral

    private JsonElement widgets(Req r) {
        JsonObject client = me(r);
        JsonArray widgets = data.getAsJsonArray("widgets").deepCopy();
        JsonArray checks = listed(new JsonPrimitive(""), client.getAsJsonArray("checks")).getAsJsonObject().getAsJsonArray("items");
        JsonArray lastChecks = new JsonArray();
        for (int i = 0; i < Math.min(3, checks.size()); i++) lastChecks.add(checks.get(i));
        for (JsonElement e : widgets) {
            JsonObject w = e.getAsJsonObject();
            for (String text : new String[]{"content", "url"}) if (!w.has(text)) w.addProperty(text, "");
            if (!w.has("internalUrl")) w.addProperty("internalUrl", false);
            String type = w.get("type").getAsString();
            w.add("bDriverCards", type.equals("balances") ? client.get("cards").deepCopy() : new JsonArray());
            w.add("bChecks", type.equals("checks") ? lastChecks : new JsonArray());
        }
        return object("widgets", widgets);
    }

    private JsonElement referralPeriods(Req r) {
        me(r);
        JsonArray periods = new JsonArray();
        for (JsonElement e : data.getAsJsonObject("referral").getAsJsonArray("periods"))
            periods.add(pick(e.getAsJsonObject(), "name", "start", "end"));
        return periods;
    }

    private JsonElement referralHistory(Req r) {
        me(r);
        String from = r.need("fromDate"), to = r.need("toDate");
        for (JsonElement e : data.getAsJsonObject("referral").getAsJsonArray("periods")) {
            JsonObject period = e.getAsJsonObject();
            if (!period.get("start").getAsString().equals(from) || !period.get("end").getAsString().equals(to)) continue;
            JsonObject history = period.getAsJsonObject("history").deepCopy();
            BigDecimal total = BigDecimal.ZERO;
            for (JsonElement d : history.getAsJsonArray("drivers")) total = total.add(new BigDecimal(d.getAsJsonObject().get("bonus").getAsString()));
            history.addProperty("totalBonus", total.toPlainString());
            return history;
        }
        throw new Fail("Нет такого периода");
    }

    // ---- taxi

    private JsonElement driverState(Req r) {
        current(r);
        int state = r.needInt("stateId");
        if (state != 1 && state != 3) throw new Fail("Неизвестное состояние " + state);
        driverState = state;
        return object("stateId", new JsonPrimitive(state));
    }

    private JsonElement gps(Req r) {
        current(r);
        try {
            gps = new double[]{Double.parseDouble(r.need("latitude")), Double.parseDouble(r.need("longitude"))};
        } catch (NumberFormatException e) {
            throw new Fail("Неверные координаты");
        }
        JsonObject reply = object("latitude", new JsonPrimitive(gps[0]));
        reply.addProperty("longitude", gps[1]);
        return reply;
    }

    private JsonElement orderState(Req r) {
        current(r);
        long orderId;
        try { orderId = Long.parseLong(r.need("orderId")); }
        catch (NumberFormatException e) { throw new Fail("Неверный номер заказа"); }
        int state = r.needInt("stateId");
        if (!List.of(17, 7, 8, 18, 5).contains(state)) throw new Fail("Неизвестное состояние заказа " + state);
        JsonObject order = byId(data.getAsJsonArray("orders"), "orderId", String.valueOf(orderId));
        if (order == null) throw new Fail("Заказ " + orderId + " не найден");
        Integer was = orderStates.get(orderId);
        if (was != null && (was == 5 || was == 18)) throw new Fail("Заказ " + orderId + " уже закрыт");
        orderStates.put(orderId, state);
        if (state == 5) return pick(order, "price", "paymentType");
        JsonObject reply = object("orderId", new JsonPrimitive(orderId));
        reply.addProperty("stateId", state);
        return reply;
    }

    // ---- helpers

    static String now() { return LocalDateTime.now().withNano(0).format(TIME); }

    private static void datedFromDaysAgo(JsonObject o) {
        if (!o.has("daysAgo")) return;
        LocalDate day = LocalDate.now().minusDays(o.remove("daysAgo").getAsInt());
        o.addProperty("date", day.atTime(LocalTime.parse(o.remove("time").getAsString())).format(TIME));
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) o.add(key, from.get(key));
        return o;
    }

    /** The object in the array whose key holds the value, or null. */
    private static JsonObject byId(JsonArray array, String key, String value) {
        for (JsonElement e : array) if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) if (e.getAsString().equals(value)) return true;
        return false;
    }

    private static JsonObject toJson(Map<String, String> values) {
        JsonObject o = new JsonObject();
        values.forEach(o::addProperty);
        return o;
    }

    private static JsonArray names(Map<String, byte[]> files) {
        JsonArray a = new JsonArray();
        files.keySet().forEach(a::add);
        return a;
    }

    /** A 48 px square PNG of one colour: card logos and banners point here. */
    private static Reply image(String hex) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(hex, 16)));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        return new Reply(200, "image/png", out.toByteArray());
    }
}
