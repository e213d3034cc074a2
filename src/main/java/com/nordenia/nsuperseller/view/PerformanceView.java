/*
 * Draws a twelve-column monthly chart: translucent horizontal guide lines and vertical month
 * lines, y-axis value labels and slanted month names, then a goal series and a performance series,
 * each drawn as marker bitmaps joined by straight lines. The caller gives the pixel size through
 * setWidth and setHeight, the scale through setMaxPerformance and the data through setGoals and
 * setPerformances, and onDraw reads whatever those fields hold at that moment. Every drawing step
 * shares the one Paint field, sets it up at the start and resets it at the end, so color, alpha
 * and stroke width do not carry into the next step. Both series use the same geometry: the month
 * key picks the column, and the value's distance below max picks the height.
 */
package com.nordenia.nsuperseller.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.utils.Arith;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

// 业绩统计
public class PerformanceView extends View {

    /**
     * Left edge in pixels of the first month column. The strip to its left holds the y-axis
     * labels, drawn at x = 8, and each column step is computed from the width that remains after
     * it.
     */
    private final static int DEFAULT_X_AXIS_START_X = 180;
    //Y轴参考线数量
    private final static int DEFAULT_GUIDE_LINE_COUNT = 30;
    //设置X轴上下的位移
    private final static int DEFAULT_MARGIN_BOTTOM = 50;

    /**
     * Chart size in pixels, taken from setWidth and setHeight rather than from the measured view
     * size, so both stay 0 until they are set.
     */
    private int width;
    private int height;

    /**
     * Half the goal marker's bitmap width, used to center the marker on its x and to move line
     * ends down toward the marker's middle.
     */
    private int goalPointR;
    /**
     * Top of the value scale: a value equal to it is drawn at the top row and 0 near the bottom.
     * It stays 0 until setMaxPerformance runs, and the divisions in drawGoal and drawPerformance
     * guard against that.
     */
    private double max;

    private Bitmap goalPoint;
    private Bitmap performancePoint;
    private int performancePointR;

    /**
     * Number of horizontal rows. It divides the vertical space and marks the loop pass on which
     * the month lines and month labels are drawn.
     */
    private int guideLineCount;
    // 显示X轴月份文字
    private String[] monthArr = { "1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月",
            "10月", "11月", "12月" };
    private int xaxisTextHeight = 50;
    private int yaxisTextWidth = 50;
    // 画笔
    private Paint paint = new Paint();
    //保留两位小数
    private DecimalFormat performanceFormat = new DecimalFormat("#0.00");

    /**
     * Unit suffixes shown as the bottom y-axis label, picked by the same max thresholds that
     * choose the divisor for the numeric labels.
     */
    private String geSuffix;
    private String wanSuffix;
    private String yiSuffix;


    /**
     * Loads the unit strings and decodes both marker bitmaps once here, so drawing never decodes
     * resources. A marker's half width comes from its bitmap: for example, a 24-pixel-wide image
     * gives 12.
     */
    public PerformanceView(Context context) {
        super(context);
        
        geSuffix = context.getString(R.string.suffix_ge_yuan);
        wanSuffix = context.getString(R.string.suffix_wan_yuan);
        yiSuffix = context.getString(R.string.suffix_yi_yuan);

        Resources res = getResources();
        guideLineCount = DEFAULT_GUIDE_LINE_COUNT;

        
        goalPoint = BitmapFactory.decodeResource(res, R.drawable.goal_point);
        goalPointR = goalPoint.getWidth() / 2;

        performancePoint = BitmapFactory.decodeResource(res, R.drawable.performance_point);
        performancePointR = performancePoint.getWidth() / 2;

    }

    /**
     * The order matters: guide lines, then labels, then goal, then performance, so the performance
     * series is painted over the goal series where they cross.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        
        //画参考线
        drawAxis(canvas);
        //画文字
        drawAxisText(canvas);
        //画目标线
        drawGoal(canvas);
        //画绩效
        drawPerformance(canvas);
    }

    // 画坐标
    private void drawAxis(Canvas canvas) {

        paint.setColor(Color.WHITE);
        // 76 out of 255 leaves the guide lines at roughly 30 percent opacity.
        paint.setAlpha(76); //设置透明度76/255
        paint.setAntiAlias(true);

        int guideLineStartY = 0;
        int xaxisStartX = DEFAULT_X_AXIS_START_X;
        // Column step. For example, width 780 gives (780 - 180) / 12 = 50, so the month lines fall
        // at 180, 230, up to 730; integer division drops any remainder.
        int xaxisTextOffsetX = (width - xaxisStartX) / 12;
        // Row step. For example, height 650 with 30 rows gives (650 - 50) / 30 = 20, which leaves
        // the bottom 50 pixels for the month names.
        int guideLineOffsetY = (height - DEFAULT_MARGIN_BOTTOM) / guideLineCount;
      //画参考线
        for (int i = 0; i < guideLineCount; i++) {
          //guideLineStartY为当前参考线的Y坐标
            guideLineStartY += guideLineOffsetY;
            //画横线
            canvas.drawLine(0, guideLineStartY, width, guideLineStartY, paint);

            // On the last pass guideLineStartY is the bottom line's y, so the vertical lines run
            // from the top to 4 pixels below it.
            if (i + 1 == guideLineCount) // 最后一次画月份下的竖线
            {
                for (int m = 0; m < 12; m++) {
                    canvas.drawLine(xaxisStartX, 0, xaxisStartX, guideLineStartY + 4, paint);
                    xaxisStartX += xaxisTextOffsetX;
                }
            }

        }
        paint.reset();
    }

    // 画Y轴字和X轴字
    private void drawAxisText(Canvas canvas) {
        int textSize = 20;
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);

        int textHalfSize = textSize / 2;
        int xaxisTextStartX = DEFAULT_X_AXIS_START_X;
        int xaxisTextOffsetX = (width - xaxisTextStartX) / 12;

        int yaxisTextStartY = 0;
        int yaxisTextCount = guideLineCount;
        int yaxisTextOffsetY = (height - DEFAULT_MARGIN_BOTTOM) / yaxisTextCount;

        // Value per row; for example, max 12000 over 30 rows gives 400.
        double perY = max / yaxisTextCount;
        // Runs count + 1 times: rows 0 to count - 1 may get a number, and the extra pass puts the
        // unit suffix at the bottom.
        for (int i = 0; i <= yaxisTextCount; i++) {
            String yaxisText = "";

            if (i == yaxisTextCount) {
                if (max > 1000000000) { // 亿
                    yaxisText += yiSuffix;
                } else if (max > 100000) {  // 万
                    yaxisText += wanSuffix;
                } else {                    // 个
                    yaxisText += geSuffix;
                }
            } else {
                // Only every third row after row 0 gets a number. With max 12000, row 3 shows
                // 12000 - 3 x 400 = "10800.00"; with max 1,200,000 the middle branch divides by
                // 10000, so row 3 shows "108.00".
                if (i % 3 == 0 && i > 0) {
                    if (max > 1000000000) { // 亿
                        yaxisText = performanceFormat.format((max - i * perY) / 100000000);
                    } else if (max > 100000) {  // 万
                        yaxisText = performanceFormat.format((max - i * perY) / 10000);
                    } else {                    // 个
                        yaxisText = performanceFormat.format((max - i * perY));
                    }
                }
            }

            // Label i gets its baseline half a text size below i x step, because the running y is
            // only advanced after drawing.
            float textY = yaxisTextStartY + textHalfSize;
            canvas.drawText(yaxisText, 8, textY, paint);
            yaxisTextStartY += yaxisTextOffsetY;

            // After the pass for the last row, the running y has become count x step, the bottom
            // line, and the month names are placed relative to it.
            if (i + 1 == guideLineCount) {
                for (int m = 0; m < 12; m++) {
                    canvas.save();
                    // Each name is turned 30 degrees counterclockwise about a point 20 pixels left
                    // of its column. The save and restore around each one keep the rotations from
                    // adding up.
                    canvas.rotate(-30.0f, xaxisTextStartX - 20, yaxisTextStartY + textSize + 6);

                    canvas.drawText(monthArr[m], xaxisTextStartX - 20, yaxisTextStartY
                            + 2 * textSize + 16, paint);

                    xaxisTextStartX += xaxisTextOffsetX;
                    canvas.restore();
                }
            }
        }

        paint.reset();

    }
    
    //目标
    private HashMap<Integer, Double> goalMap;
    //月业绩
    private HashMap<Integer, Double> performanceMap;
    
    //画目标
    private void drawGoal(Canvas canvas){
        
        // A null or empty map draws nothing.
        if ((goalMap == null || goalMap.size() <= 0)) {
            return;
        }

        paint.setColor(Color.parseColor("#729e0e"));  //目标颜色
        paint.setStrokeWidth(3f); // 设置画笔粗度
        paint.setAntiAlias(true);

        // HashMap keys come in no set month order, so the points are sorted before any lines are
        // drawn.
        Set<Integer> monthSet = goalMap.keySet();
        Iterator<Integer> monthIterator = monthSet.iterator();

        int xaxisStartX = DEFAULT_X_AXIS_START_X;
        int xaxisOffsetX = (width - xaxisStartX) / 12;
        
        //临时点
        Point point = null;
        
        //线坐标点
        ArrayList<Point> linePoints = new ArrayList<Point>();

        int yaxisOffsetY = (height - DEFAULT_MARGIN_BOTTOM) / guideLineCount;

        //以月为单位添加点
        while (monthIterator.hasNext()) {
            int month = monthIterator.next();

            point = new Point();
            point.month = month;
            //月份的偏移量
            point.x = xaxisOffsetX * month + xaxisStartX;

            //Y的偏移量
            double result = Arith.divide((max - goalMap.get(month)), max == 0 ? 1 : max, 2);
            result = Arith.multiply(result, height - DEFAULT_MARGIN_BOTTOM - yaxisOffsetY);
            // Integer.parseInt accepts only a plain integer string, so the formatted result must
            // carry no decimal part.
            point.y = Integer.parseInt(Arith.format(result, 0));
            
          //添加点
            linePoints.add(point);
        }
        
       //目标按月排序
        Collections.sort(linePoints, new PointComparetor<Point>());
        
        int points = linePoints.size();
        
        //画目标点和线
        for (int i = 0; i < points; i++) {
            
            //当前目标
            point = linePoints.get(i);
            
            // The last point has no next point, so a single point draws only its marker.
            if(i + 1 < points ){
                //下一个目标
                Point nextPoint = linePoints.get(i + 1);
                //画线
                canvas.drawLine(point.x, point.y + goalPointR, nextPoint.x, nextPoint.y + goalPointR, paint);
            }
            //画点
            canvas.drawBitmap(goalPoint, point.x - goalPointR, point.y, paint);
        }
        paint.reset();   
    }
    
    //画业绩
    private void drawPerformance(Canvas canvas){
        // Same mapping and drawing as drawGoal, applied to performanceMap with its own color and
        // marker bitmap.
        if ((performanceMap == null || performanceMap.size() <= 0)) {
            return;
        }
        
        paint.setColor(Color.parseColor("#fa5117"));  //业绩颜色
        paint.setStrokeWidth(3f); // 设置画笔粗度
        paint.setAntiAlias(true);

        Set<Integer> monthSet = performanceMap.keySet();
        Iterator<Integer> monthIterator = monthSet.iterator();

        int xaxisStartX = DEFAULT_X_AXIS_START_X;
        int xaxisOffsetX = (width - xaxisStartX) / 12;
        
        //临时点
        Point point = null;
        
        //线坐标点
        ArrayList<Point> linePoints = new ArrayList<Point>();

        int yaxisOffsetY = (height - DEFAULT_MARGIN_BOTTOM) / guideLineCount;

        //以月为单位添加点
        while (monthIterator.hasNext()) {
            int month = monthIterator.next();

            point = new Point();
            point.month = month;
            //月份的偏移量
            point.x = xaxisOffsetX * month + xaxisStartX;

            //Y的偏移量
            double result = Arith.divide((max - performanceMap.get(month)), max == 0 ? 1 : max , 2);
            result = Arith.multiply(result, height - DEFAULT_MARGIN_BOTTOM - yaxisOffsetY);
            point.y = Integer.parseInt(Arith.format(result, 0));
            
          //添加点
            linePoints.add(point);
        }
        
       //业绩按月排序
        Collections.sort(linePoints, new PointComparetor<Point>());
        
        int points = linePoints.size();
        //画业绩点和线
        for (int i = 0; i < points; i++) {
            
            //当前业绩
            point = linePoints.get(i);
            
            if(i + 1 < points ){
                //下一个业绩
                Point nextPoint = linePoints.get(i + 1);
                //画线
                canvas.drawLine(point.x, point.y + goalPointR, nextPoint.x, nextPoint.y + goalPointR, paint);
            }
            //画点
            canvas.drawBitmap(performancePoint, point.x - performancePointR, point.y, paint);
        }
        paint.reset();   
    }
    
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * 显示最多业绩 = 最多业绩 * 1.2
     * @param max the maxPerformance to set
     */
    public void setMaxPerformance(double max) {
        // Leaves 20 percent headroom: for example, 50000 becomes 60000, so the highest value sits
        // one sixth of the plot below the top. 0 falls back to 10000.
        this.max = max == 0 ? 10000 : max * 1.2;
    }
    
    //设置Y轴参考线数量
    public void setGuideLineCount(int count){
        // 0 falls back to 30 rows. Every row step divides by this count.
        this.guideLineCount = count == 0 ? DEFAULT_GUIDE_LINE_COUNT : count; 
    }
    
    /**
     * Keeps the caller's map as given; keys are month column indexes and values use the same units
     * as max. Nothing here asks for a redraw.
     */
    public void setGoals(HashMap<Integer, Double> goalMap){
        this.goalMap = goalMap;
    }
    
    public void setPerformances(HashMap<Integer, Double> performanceMap){
        this.performanceMap = performanceMap;
    }

    
    /**
     * Pixel position of one marker, plus the month key it came from, which the comparator sorts
     * on.
     */
    private class Point {
        public int x;
        public int y;
        public int month;
    }
    
    /**
     * Orders points by month, smallest first; equal months compare as 0.
     */
    private class PointComparetor<T extends Point> implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            Point lhsP = (Point) lhs;
            Point rhsP = (Point) rhs;
            return lhsP.month < rhsP.month ? -1 : (lhsP.month > rhsP.month ? 1 : 0);
        }
        
    }

}
