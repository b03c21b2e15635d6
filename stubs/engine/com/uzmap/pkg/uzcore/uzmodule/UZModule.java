// Stand-in for the APICloud engine's module base class: the members the module calls.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UZModule {

    protected Context mContext;
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        this.mContext = webView.context;
    }

    /** The value of {@code <feature name=feature><param name=param value=…/>} in the widget's config.xml, or null. */
    public String getFeatureValue(String feature, String param) {
        try {
            NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(webView.widget, "config.xml")).getElementsByTagName("feature");
            for (int i = 0; i < features.getLength(); i++) {
                Element f = (Element) features.item(i);
                if (!feature.equals(f.getAttribute("name"))) continue;
                NodeList params = f.getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element p = (Element) params.item(j);
                    if (param.equals(p.getAttribute("name"))) return p.getAttribute("value");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public UZWebView getWidgetInfo() {
        return webView;
    }
}
