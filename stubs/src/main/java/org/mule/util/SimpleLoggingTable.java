// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** A text table for the logs: a rule, the titles, a rule, one line per row, a rule. */
public class SimpleLoggingTable
{
    private static final String NEW_LINE = System.getProperty("line.separator");
    private final List<String> titles = new ArrayList<String>();
    private final List<Integer> sizes = new ArrayList<Integer>();
    private final List<String[]> rows = new ArrayList<String[]>();

    public void addColumn(String title, int size)
    {
        titles.add(title);
        sizes.add(size);
    }

    public void addDataRow(String[] row)
    {
        if (row.length != titles.size())
        {
            throw new IllegalArgumentException("A row needs " + titles.size() + " values");
        }
        rows.add(row);
    }

    @Override
    public String toString()
    {
        StringBuilder table = new StringBuilder();
        String rule = rule();
        table.append(rule).append(NEW_LINE);
        table.append(line(titles.toArray(new String[titles.size()]))).append(NEW_LINE);
        table.append(rule).append(NEW_LINE);
        for (String[] row : rows)
        {
            table.append(line(row)).append(NEW_LINE);
        }
        table.append(rule).append(NEW_LINE);
        return table.toString();
    }

    private String rule()
    {
        int width = 1;
        for (int size : sizes)
        {
            width += size + 3;
        }
        return StringUtils.repeat("*", width);
    }

    private String line(String[] values)
    {
        StringBuilder line = new StringBuilder("*");
        for (int i = 0; i < values.length; i++)
        {
            String value = values[i] == null ? "" : values[i];
            line.append(' ').append(StringUtils.rightPad(StringUtils.abbreviate(value, Math.max(4, sizes.get(i))), sizes.get(i))).append(" *");
        }
        return line.toString();
    }
}
