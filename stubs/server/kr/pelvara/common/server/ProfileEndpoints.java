// Part of the stand-in chat server (see ChatServer): the avatars and the user's choice of one, the
// premium subscription (its benefit, state and product), the SKUs sold, the charge of a verified
// store purchase (points or premium), the FAQs and feedback.
package kr.pelvara.common.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import kr.pelvara.common.server.ChatServer.HttpError;
import kr.pelvara.common.server.ChatServer.Request;
import kr.pelvara.common.server.ChatServer.User;

final class ProfileEndpoints {
    /** The store's product id of the monthly premium subscription. */
    static final String PREMIUM_PRODUCT = "premium_monthly";
    static final String BENEFIT = "Premium: free friend rooms, an automatic greeting on each new chat and no waiting.";

    /** An avatar offered (AvatarDto); its link is the image itself, as a data URL. */
    static final class Avatar {
        long id;
        String gender;
        String link;

        Avatar(long id, String gender, Color color) {
            this.id = id;
            this.gender = gender;
            this.link = "data:image/png;base64," + Base64.getEncoder().encodeToString(png(color));
        }
    }

    /** A SKU sold for points (SkuItemDto); the store gives the price. */
    static final class Sku {
        String skuName;
        String price = "";
        int amount;
        String type = "POINT";

        Sku(String skuName, int amount) {
            this.skuName = skuName;
            this.amount = amount;
        }
    }

    /** A user's subscription (SubscribeBenefitDto without the description). */
    static final class Subscription {
        String state = "NONE";
        Date expiredAt;
    }

    private ProfileEndpoints() {
    }

    static void register(ChatServer server) {
        List<Avatar> avatars = Arrays.asList(new Avatar(1, "MALE", Color.BLUE), new Avatar(2, "MALE", Color.CYAN),
                new Avatar(3, "FEMALE", Color.RED), new Avatar(4, "FEMALE", Color.PINK));
        List<Sku> skus = Arrays.asList(new Sku("point_100", 100), new Sku("point_550", 550), new Sku("point_1200", 1200));
        Map<Long, Subscription> subscriptions = new HashMap<>();
        Set<String> chargedTokens = new HashSet<>();

        server.route("GET", "/api/v1/avatars", r -> avatars);
        server.route("PUT", "/api/v1/avatars/(\\d+)", r -> {
            long id = Long.parseLong(r.path.group(1));
            Avatar avatar = avatars.stream().filter(a -> a.id == id).findFirst().orElseThrow(() -> new HttpError(404, "No such avatar."));
            r.me().avatarLink = avatar.link;
            return null;
        });
        server.route("GET", "/api/v1/payments/subscribe", r -> java.util.Collections.singletonMap("productId", PREMIUM_PRODUCT));
        server.route("GET", "/api/v1/payments/subscribe/benefit", r -> {
            Subscription subscription = subscription(subscriptions, r.me());
            Map<String, Object> benefit = new LinkedHashMap<>();
            benefit.put("benefitDescription", BENEFIT);
            benefit.put("state", subscription.state);
            benefit.put("expiredAt", subscription.expiredAt);
            return benefit;
        });
        server.route("GET", "/api/v2/payments/skunames", r -> skus);
        server.route("POST", "/api/v1/payments/charge", r -> {
            charge(server, r, skus, subscriptions, chargedTokens);
            return null;
        });
        server.route("GET", "/api/v1/faqs", r -> Arrays.asList(
                faq("How do I start a chat?", "Tap the start button; the server matches you with a stranger who is waiting."),
                faq("What are points for?", "Points pay for mail and for friend rooms beyond the free ones."),
                faq("How do I cancel premium?", "Cancel the subscription in the store; premium stays until the paid month ends.")));
        server.route("POST", "/api/v1/feedbacks", r -> {
            String feedback = r.field("feedback");
            if (feedback == null || feedback.trim().isEmpty()) throw new HttpError(400, "Write your feedback first.");
            server.feedbacks.add(r.me().ranchatUserId + ": " + feedback);
            return null;
        });
    }

    /** The user's subscription; one whose paid month is over has expired and premium with it. */
    private static Subscription subscription(Map<Long, Subscription> subscriptions, User user) {
        Subscription subscription = subscriptions.computeIfAbsent(user.ranchatUserId, id -> new Subscription());
        if (subscription.expiredAt != null && subscription.expiredAt.before(new Date()) && !"EXPIRED".equals(subscription.state)) {
            subscription.state = "EXPIRED";
            user.premium = false;
        }
        return subscription;
    }

    /**
     * Charges a store purchase once: the purchase data must be for this SKU and carry a purchase
     * token not charged before. Points SKUs add their amount; the subscription makes the user
     * premium for a month.
     */
    private static void charge(ChatServer server, Request r, List<Sku> skus, Map<Long, Subscription> subscriptions, Set<String> chargedTokens) {
        User me = r.me();
        String skuName = r.field("skuName");
        Map<?, ?> purchase;
        try {
            purchase = server.gson.fromJson(r.field("additionalData"), Map.class);
        } catch (RuntimeException e) {
            throw new HttpError(400, "Invalid purchase.");
        }
        Object token = purchase == null ? null : purchase.get("purchaseToken");
        if (token == null || skuName == null || !skuName.equals(purchase.get("productId"))) {
            throw new HttpError(400, "Invalid purchase.");
        }
        if (chargedTokens.contains(token.toString())) throw new HttpError(400, "This purchase was charged already.");
        if (PREMIUM_PRODUCT.equals(skuName)) {
            Subscription subscription = subscription(subscriptions, me);
            subscription.state = "ACTIVE";
            subscription.expiredAt = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
            me.premium = true;
        } else {
            Sku sku = skus.stream().filter(s -> s.skuName.equals(skuName)).findFirst().orElseThrow(() -> new HttpError(400, "No such item."));
            me.point += sku.amount;
        }
        chargedTokens.add(token.toString());
    }

    private static Map<String, String> faq(String title, String content) {
        Map<String, String> faq = new LinkedHashMap<>();
        faq.put("title", title);
        faq.put("content", content);
        return faq;
    }

    /** A small square PNG of one colour. */
    private static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
