/*
 * Splits an enrolment code's text on ";" once, when it is built, and serves each field by
 * position, trimmed, with "" for any field past the end. isValid() parses the same way and accepts
 * the text only when protocol and address are present and the port is all digits.
 */
package qrcode;

/**
 * Enrolment QR text: "protocol;ip;port[;name;phone[;accountId;groupId]]", e.g.
 * "http;10.0.0.5;8080;Ana;1155550000;100;5". Missing parts read as "".
 */
public class QrConnectionData {

    private final String[] parts;

    private QrConnectionData(String text) {
        // The -1 limit keeps trailing empty fields, so "http;h;80;;" has five parts; null gives no
        // parts, so every getter returns "".
        this.parts = text == null ? new String[0] : text.trim().split(";", -1);
    }

    public static QrConnectionData parse(String text) {
        return new QrConnectionData(text);
    }

    /** A valid code has a protocol, an address and a numeric port. */
    public static boolean isValid(String text) {
        QrConnectionData data = parse(text);
        return !data.getProtocol().isEmpty() && !data.getIp().isEmpty() && data.getPort().matches("\\d+");
    }

    private String part(int index) {
        return index < parts.length ? parts[index].trim() : "";
    }

    public String getProtocol() { return part(0); }
    public String getIp() { return part(1); }
    public String getPort() { return part(2); }
    public String getName() { return part(3); }
    public String getPhone() { return part(4); }
    public String getAccountId() { return part(5); }
    public String getGroupId() { return part(6); }
}
