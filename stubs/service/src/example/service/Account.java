// Stand-in for the app's backend service (https://service.example): one user account, held in
// memory, with its orders and support tickets.
package example.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account state is kept in plain fields. The service itself never activates an account:
 * membership only changes when something outside the service writes paidUntil and planId.
 */
public class Account {
    public final String username;
    /** The device the account was registered from, as sent by the app; may be empty. */
    public final String signupDevice;
    /** End of the paid time in epoch milliseconds; 0 means nothing was ever bought. */
    public volatile long paidUntil;
    /** Catalogue id of the plan in force (subscription or data pack); 0 for none. */
    public volatile int planId;
    /** Traffic used, in bytes: this month on a subscription, of the whole pack on a data pack. */
    public volatile long usedBytes;
    /** Distinct device ids seen in config calls. */
    public final Set<String> devices = ConcurrentHashMap.newKeySet();
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    public final List<Ticket> tickets = new CopyOnWriteArrayList<>();

    private final byte[] salt = new byte[16];
    private final byte[] passwordHash;

    Account(String username, String password, String signupDevice) {
        this.username = username;
        this.signupDevice = signupDevice;
        new SecureRandom().nextBytes(salt);
        passwordHash = hash(password);
    }

    boolean passwordIs(String password) {
        return MessageDigest.isEqual(passwordHash, hash(password));
    }

    private byte[] hash(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Order {
        public final int id;
        public final String number;
        public final int planId;
        public final String method;
        public final long created = System.currentTimeMillis();
        /** "pending" or "cancelled"; the service has no way to take a payment. */
        public volatile String status = "pending";

        Order(int id, String number, int planId, String method) {
            this.id = id;
            this.number = number;
            this.planId = planId;
            this.method = method;
        }
    }

    public static class Ticket {
        public final int id;
        public final String subject;
        public final List<Message> messages = new CopyOnWriteArrayList<>();

        public Ticket(int id, String subject) {
            this.id = id;
            this.subject = subject;
        }
    }

    public static class Message {
        public final boolean staff;
        public final String body;
        /** Whether the user has opened the ticket since this message came in. */
        public volatile boolean read;

        public Message(boolean staff, String body) {
            this.staff = staff;
            this.body = body;
            this.read = !staff;
        }
    }
}
