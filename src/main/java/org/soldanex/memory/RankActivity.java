/*
 * Builds four display facts as ResultContent rows: physical resolution, the app's area, the height
 * MainActivity.getVirtualBarHeight reports, and density. It shows them in a ListView made in code,
 * set as the whole content view, with no layout file.
 */
package org.soldanex.memory;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.soldanex.memory.adapter.ResultContent;
import org.soldanex.memory.adapter.ResultListViewAdapter;

/**
 * The screen tab: the display's facts as rows of the result list.
 */
public class RankActivity extends AppCompatActivity {

    List<ResultContent> avContents=new ArrayList<ResultContent>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = getWindowManager().getDefaultDisplay();
        Point real = new Point();
        // getRealSize counts the whole panel, including what system bars cover, while getSize
        // below gives only the area left to the app.
        display.getRealSize(real);
        Point app = new Point();
        display.getSize(app);
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);

        addRow("真实分辨率", real.x + " x " + real.y, "");
        addRow("应用区域", app.x + " x " + app.y, "");
        addRow("虚拟按键高度", MainActivity.getVirtualBarHeight(this) + " px", "");
        // The delta column carries the density scale, densityDpi / 160, for example 3.0 for 480
        // dpi.
        addRow("屏幕密度", dm.densityDpi + " dpi", "" + dm.density);

        ListView avListView = new ListView(this);
        avListView.setAdapter(new ResultListViewAdapter(avContents, this));
        setContentView(avListView);
    }

    /**
     * Rows must be added before the adapter is built: it reads this same list, and nothing tells
     * it about later changes.
     */
    private void addRow(String item, String valueData, String delta) {
        ResultContent resultContent = new ResultContent();
        resultContent.setItem(item);
        resultContent.setValueData(valueData);
        resultContent.setDelta(delta);
        avContents.add(resultContent);
    }
}
