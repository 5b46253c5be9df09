/*
 * Holds the identifiers of one payment and encodes them into fixed-width code strings in four
 * layouts. Fields are set once in the constructor, including a timestamp taken from the clock.
 * Every builder rejects operator 4, then pads each field with padLeft, which throws when a value
 * is wider than its slot. Full codes are padded with A, the other layouts with 0.
 */
package com.lanrevan.data;

public class PaymentCode {
    public static final int TYPE_DEFAULT = 1;
    
    private static final int CODE_VERSION = 2;
    private static final int MODE_FOUR = 4;
    private static final String PAD_CHAR = "A";
    private static final String ZERO_CHAR = "0";
    
    private final int version;
    private final int operatorId;
    private final int productId;
    private final int type;
    private final int price;
    private final String promotionId;
    private final String timestamp;
    
    public PaymentCode(int operatorId, int productId, int type, int price, String promotionId) {
        version = CODE_VERSION;
        this.operatorId = operatorId;
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.promotionId = promotionId;
        // The last four digits of the current time in milliseconds, 0 to 9999, so it always fits
        // the four-character slot of the full code.
        this.timestamp = String.valueOf(System.currentTimeMillis() % 10000);
    }
    
    public String buildFullCode() {
        if (operatorId == MODE_FOUR) {
            throw new IllegalArgumentException("not support operator");
        }
        StringBuilder builder = new StringBuilder();
        // The slots are 1+1+3+1+8+4+4, 22 characters in all. Example: version 2, operator 1,
        // product 7, type 2, price 100, promotion 12 and timestamp 345 give
        // 21AA72AAAAA100AA12A345. A productId above 999 throws.
        builder.append(padLeft(String.valueOf(version), 1, PAD_CHAR));
        builder.append(padLeft(String.valueOf(operatorId), 1, PAD_CHAR));
        builder.append(padLeft(String.valueOf(productId), 3, PAD_CHAR));
        builder.append(padLeft(String.valueOf(type), 1, PAD_CHAR));
        builder.append(padLeft(String.valueOf(price), 8, PAD_CHAR));
        builder.append(padLeft(String.valueOf(promotionId), 4, PAD_CHAR));
        builder.append(padLeft(timestamp, 4, PAD_CHAR));
        return builder.toString();
    }
    
    public String buildShortCode(String productCode) {
        if (operatorId == MODE_FOUR) {
            throw new IllegalArgumentException("not support operator");
        }
        StringBuilder builder = new StringBuilder();
        // Example: product 7 with product code X gives 20007X; productCode is appended without
        // padding or a length check.
        builder.append(padLeft(String.valueOf(version), 1, ZERO_CHAR));
        builder.append(padLeft(String.valueOf(productId), 4, ZERO_CHAR));
        builder.append(productCode);
        return builder.toString();
    }
    
    public String buildSubtypeCode(String productCode, int payChannelFlag, int selectedTelNo) {
        if (operatorId == MODE_FOUR) {
            throw new IllegalArgumentException("not support operator");
        }
        StringBuilder builder = new StringBuilder();
        // payChannelFlag and selectedTelNo must be single digits from 0 to 9; a negative value or
        // 10 is two characters wide and throws.
        String padPayChannelFlag = padLeft(String.valueOf(payChannelFlag), 1, ZERO_CHAR);
        String padSelectedTelNo = padLeft(String.valueOf(selectedTelNo), 1, ZERO_CHAR);
        // The code starts with the digit 4 from MODE_FOUR, followed by the two flags and productId
        // padded to eight digits.
        builder.append(padLeft(String.valueOf(MODE_FOUR), 1, ZERO_CHAR));
        builder.append(padPayChannelFlag);
        builder.append(padSelectedTelNo);
        builder.append(padLeft(String.valueOf(productId), 8, ZERO_CHAR));
        builder.append(productCode);
        return builder.toString();
    }
    
    public String buildPrefixedCode(String productCode) {
        if (operatorId == MODE_FOUR) {
            throw new IllegalArgumentException("not support operator");
        }
        StringBuilder builder = new StringBuilder();
        // Same layout as the short code, but with a fixed leading 6 in place of the version.
        builder.append("6");
        builder.append(padLeft(String.valueOf(productId), 4, ZERO_CHAR));
        builder.append(productCode);
        return builder.toString();
    }
    
    private String stripPadding(String code) {
        return code.replaceAll(PAD_CHAR, "");
    }
    
    private String padLeft(String code, int count, String padChar) {
        // A value exactly count characters long is returned unchanged. For example, padLeft("12",
        // 4, "0") gives 0012 and padLeft("12345", 4, "0") throws.
        if (code.length() > count) {
            throw new IllegalArgumentException(code + " length can not be more than " + count);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count - code.length(); i++) {
            builder.append(padChar);
        }
        builder.append(code);
        return builder.toString();
    }

    public int getVersion() {
        return version;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public int getProductId() {
        return productId;
    }

    public int getType() {
        return type;
    }

    public int getPrice() {
        return price;
    }

    public String getPromotionId() {
        return promotionId;
    }
}
