/*
 * Holds a product's language, product id, promotion id and encryption key, either read from an XML
 * file in the app's assets or passed in directly. The XML constructor walks all start tags with a
 * pull parser and takes the text of any tag named lang, ek, productId, promotionId or promotinId,
 * wherever it sits in the tree. A repeated tag overwrites the earlier value. Values not found keep
 * their defaults: product -1, language th and null ids.
 */
package com.lanrevan.data;

import android.app.Activity;
import android.util.Xml;

import com.lanrevan.common.util.PayUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentConfig {
    private int productId = -1; // 产品ID
    private String language = "th"; // 语言
    private String promotionId = null; // 推广ID
    private String encryptionKey = null; // 加密密钥

    public PaymentConfig(Activity activity, String xmlFileName) throws XmlPullParserException, IOException {
        XmlPullParser parser;
        try {
            InputStream inputStream = activity.getResources().getAssets().open(xmlFileName);
            parser = Xml.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("lang")) {
                        // The language is trimmed and lower-cased, so TH becomes th. nextText
                        // moves the parser to the end tag, and the next() call below steps past
                        // it.
                        language = new String(parser.nextText().trim().toLowerCase());
                    } else if (parser.getName().equals("ek")) {
                        encryptionKey = parser.nextText();
                    } else if (parser.getName().equals("productId")) {
                        // Text that is not a number leaves -1 through parseInt's default.
                        productId = PayUtils.parseInt(parser.nextText(), -1);
                    } else if (parser.getName().equals("promotionId") || parser.getName().equals("promotinId")) {
                        promotionId = parser.nextText();
                    }
                    break;
                }
                eventType = parser.next();
            }
            inputStream.close();
        } catch (XmlPullParserException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    // 构造函数:构造PaymentConfig对象
    public PaymentConfig(String _language, int _productId, String _promotionId) {
        // new String throws on a null language; encryptionKey stays null with this constructor.
        this.language = new String(_language);
        this.productId = _productId;
        this.promotionId = _promotionId;
    }
    
    // 获取产品ID:返回整型
    public int getProductId() {
        return productId;
    }
    
    // 获取语言
    public String getLanguage() {
        return language;
    }
    
    // 获取推广id
    public String getPromotionId() {
        return promotionId;
    }
    
    // 获取加密密钥：返回加密密钥字符串
    public String getEncryptionKey() {
        return encryptionKey;
    }

}
