/*
 * Draws a table header cell as a panel with the header text and sort icon in a label and a small
 * button on the right edge. The same panel is returned for every header cell, so each call to
 * getTableCellRendererComponent resets the label text before the table paints it. The sort icon
 * arrives separately through setSortIcon. The constructor also binds a combo box to an
 * EventComboBoxModel over the given event list, and the button's action only writes a line to
 * standard output.
 */
package com.renvetro.dna.data.glazedlists;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventComboBoxModel;
import ca.odell.glazedlists.swing.SortableRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class FilterableHeaderRenderer extends JPanel implements SortableRenderer, TableCellRenderer {
    private final JComboBox combo = new JComboBox();
    private final EventList<Integer> eventList;
    private final EventComboBoxModel<Integer> comboModel;
    private final TableFormat<Integer>        tableFormat;
    private final ComboCellRenderer           comboRenderer = new ComboCellRenderer(0);
    private final JLabel                      label = new JLabel();

    public FilterableHeaderRenderer(EventList<Integer> eventList, TableFormat<Integer> tableFormat) {
        this.eventList = eventList;
        this.tableFormat = tableFormat;
        setLayout(new BorderLayout());

        // The combo model follows the event list, so changes to the list show up in the combo's
        // items.
        this.comboModel = new EventComboBoxModel(this.eventList);
        combo.setModel(comboModel);
        add(label, BorderLayout.CENTER);

        JButton btn = new JButton("f");
        ActionListener act = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("The button is pressed");
            }
        };
        btn.addActionListener(act);
        add(btn, BorderLayout.EAST);

        // LEADING puts the text before the icon, so a sort arrow shows after the column name.
        label.setHorizontalTextPosition(SwingConstants.LEADING);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // A null header value shows as empty text rather than the word null.
        label.setText(value != null ? value.toString() : "");

        return this;
    }

    public void setSortIcon(Icon sortIcon) {
        label.setIcon(sortIcon);
    }

    // List cell renderer for the filter combo
    private class ComboCellRenderer extends DefaultListCellRenderer {
        private int column;

        public ComboCellRenderer(int column) {
            this.column = column;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // Passes everything to the default list renderer; the stored column does not affect
            // the result.
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

}
