package com.dorrobex.aliCloudOss;

import static org.junit.Assert.assertEquals;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AliCloudOssTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private aliCloudOss module;
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        module = new aliCloudOss(new UZWebView(RuntimeEnvironment.getApplication(), tmp.newFolder("widget")));
    }

    private UZModuleContext call(String json) throws Exception {
        return new UZModuleContext(new JSONObject(json), (ret, last) -> events.add(ret));
    }

    @Test
    public void initWithIncompleteArgumentsAnswersOnError() throws Exception {
        module.jsmethod_init(call("{\"accessKey\":\"ak\",\"secretKey\":\"sk\"}"));
        assertEquals(1, events.size());
        assertEquals("onError", events.get(0).getString("eventType"));
        assertEquals("请确认传递参数填写完整!", events.get(0).getString("msg"));
    }
}
