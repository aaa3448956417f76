package unnamed;

import com.pelrivo.regional.listener.SharedMethods;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays components out row by row in as many columns as there are column specs. Each spec is a
 * weight: with fill set, the free width (height) is shared in proportion to the weights, equally
 * when they are all 0; without fill, every column (row) gets its preferred size. Rows beyond the
 * row specs weigh 0.
 */
public class ProportionalGridLayout implements LayoutManager {

    private int[] colWeights;
    private int[] rowWeights;
    private int hgap;
    private int vgap;
    private boolean fillWidth;
    private boolean fillHeight;

    public ProportionalGridLayout(String[] colSpecs, String[] rowSpecs, int hgap, int vgap, boolean fillWidth, boolean fillHeight) {
        this.colWeights = parse(colSpecs);
        this.rowWeights = parse(rowSpecs);
        this.hgap = hgap;
        this.vgap = vgap;
        this.fillWidth = fillWidth;
        this.fillHeight = fillHeight;
    }

    private static int[] parse(String[] specs) {
        int[] weights = new int[specs.length];
        for (int i = 0; i < specs.length; i++) {
            weights[i] = Math.max(0, SharedMethods.getIntValue(specs[i], 0));
        }
        return weights;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    private int rowCount(Container parent) {
        return (parent.getComponentCount() + colWeights.length - 1) / colWeights.length;
    }

    // Preferred (or minimum) width of each column and height of each row.
    private int[][] sizes(Container parent, boolean preferred) {
        int cols = colWeights.length;
        int[] widths = new int[cols];
        int[] heights = new int[rowCount(parent)];
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponent(i);
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            widths[i % cols] = Math.max(widths[i % cols], d.width);
            heights[i / cols] = Math.max(heights[i / cols], d.height);
        }
        return new int[][] {widths, heights};
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int[][] s = sizes(parent, preferred);
            Insets in = parent.getInsets();
            int w = in.left + in.right + Math.max(0, s[0].length - 1) * hgap;
            int h = in.top + in.bottom + Math.max(0, s[1].length - 1) * vgap;
            for (int x : s[0]) w += x;
            for (int y : s[1]) h += y;
            return new Dimension(w, h);
        }
    }

    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    // Shares total among the cells by weight (equally if all weights are 0).
    private static int[] share(int total, int count, int[] weights) {
        int[] out = new int[count];
        int sum = 0;
        for (int i = 0; i < count; i++) sum += (i < weights.length ? weights[i] : 0);
        int used = 0;
        for (int i = 0; i < count; i++) {
            int w = (i < weights.length ? weights[i] : 0);
            out[i] = sum == 0 ? total / count : (int) ((long) total * w / sum);
            used += out[i];
        }
        if (count > 0) out[count - 1] += Math.max(0, total - used);
        return out;
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            int cols = colWeights.length;
            int rows = rowCount(parent);
            if (rows == 0) return;
            Insets in = parent.getInsets();
            int[][] s = sizes(parent, true);
            int[] widths = s[0];
            int[] heights = s[1];
            if (fillWidth) {
                widths = share(parent.getWidth() - in.left - in.right - (cols - 1) * hgap, cols, colWeights);
            }
            if (fillHeight) {
                heights = share(parent.getHeight() - in.top - in.bottom - (rows - 1) * vgap, rows, rowWeights);
            }
            int y = in.top;
            for (int r = 0; r < rows; r++) {
                int x = in.left;
                for (int c = 0; c < cols; c++) {
                    int i = r * cols + c;
                    if (i < parent.getComponentCount()) {
                        parent.getComponent(i).setBounds(x, y, Math.max(0, widths[c]), Math.max(0, heights[r]));
                    }
                    x += widths[c] + hgap;
                }
                y += heights[r] + vgap;
            }
        }
    }
}
