package org.galvirio.ccs.subsystem.common.ui.focalplane.filter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Edits a template grouping filter: its name, the agents of the templates that name none (empty
 * for all), and its groups, one a line as {@code group = template, template...}; a field for the
 * group may follow the templates after ';'. It edits this filter and the older one of the
 * focal-plane screens (055), through their descriptors.
 */
public final class GroupingTemplateFilterDialog {

    /** What the dialog edits: the descriptor of a template grouping filter. */
    public interface TemplateGroups {

        String getName();

        void setName(String name);

        String[] getAgents();

        void setAgents(String[] agents);

        LinkedHashMap<String, ArrayList<String>> getGroups();

        void setGroups(LinkedHashMap<String, ArrayList<String>> groups);

        String[] getFields();

        void setFields(String[] fields);
    }

    private GroupingTemplateFilterDialog() {
    }

    /** The filter edited, or null if the user cancelled. */
    static GroupingTemplateFilter edit(GroupingTemplateFilter filter, Component parent) {
        GroupingTemplateFilter.Descriptor d = filter.getDescriptor().clone();
        return edit(d, parent) ? new GroupingTemplateFilter(d) : null;
    }

    /** The older filter edited, or null if the user cancelled. */
    public static org.galvirio.ccs.subsystem.focalplane.ui.filter.GroupingTemplateFilter edit(
            org.galvirio.ccs.subsystem.focalplane.ui.filter.GroupingTemplateFilter filter, Component parent) {
        org.galvirio.ccs.subsystem.focalplane.ui.filter.GroupingTemplateFilter.Descriptor d = filter.getDescriptor().clone();
        return edit(d, parent) ? new org.galvirio.ccs.subsystem.focalplane.ui.filter.GroupingTemplateFilter(d) : null;
    }

    /** Lets the user edit the descriptor; false if the user cancelled. */
    private static boolean edit(TemplateGroups d, Component parent) {
        JTextField name = new JTextField(d.getName() == null ? "" : d.getName(), 30);
        JTextField agents = new JTextField(d.getAgents() == null ? "" : String.join(",", d.getAgents()), 30);
        JTextArea groups = new JTextArea(write(d), 10, 50);
        JPanel top = new JPanel(new java.awt.GridLayout(4, 1));
        top.add(new JLabel("Name:"));
        top.add(name);
        top.add(new JLabel("Agents (comma separated, empty for all):"));
        top.add(agents);
        JPanel p = new JPanel(new BorderLayout());
        p.add(top, BorderLayout.NORTH);
        p.add(new JLabel("Groups: group = template, template... [; field]"), BorderLayout.CENTER);
        p.add(new JScrollPane(groups), BorderLayout.SOUTH);
        while (true) {
            if (JOptionPane.showConfirmDialog(parent, p, "Template Groups", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return false;
            }
            try {
                read(groups.getText(), d);
            } catch (IllegalArgumentException x) {
                JOptionPane.showMessageDialog(parent, x.getMessage(), "Template Groups", JOptionPane.ERROR_MESSAGE);
                continue;
            }
            d.setName(name.getText().trim().isEmpty() ? null : name.getText().trim());
            String a = agents.getText().trim();
            d.setAgents(a.isEmpty() ? null : a.split("\\s*,\\s*"));
            return true;
        }
    }

    private static String write(TemplateGroups d) {
        StringBuilder sb = new StringBuilder();
        String[] fields = d.getFields();
        int i = 0;
        for (Map.Entry<String, ArrayList<String>> e : d.getGroups().entrySet()) {
            sb.append(e.getKey()).append(" = ").append(String.join(", ", e.getValue()));
            if (fields != null && fields.length == d.getGroups().size()) {
                sb.append(" ; ").append(fields[i]);
            }
            sb.append('\n');
            i++;
        }
        return sb.toString();
    }

    /** Reads the groups text into the descriptor; IllegalArgumentException on a bad line. */
    static void read(String text, TemplateGroups d) {
        LinkedHashMap<String, ArrayList<String>> groups = new LinkedHashMap<>();
        List<String> fields = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Expected \"group = template, ...\": " + line);
            }
            String rest = line.substring(eq + 1);
            int semi = rest.indexOf(';');
            if (semi >= 0) {
                fields.add(rest.substring(semi + 1).trim());
                rest = rest.substring(0, semi);
            }
            ArrayList<String> templates = new ArrayList<>();
            for (String t : rest.split(",")) {
                templates.add(Template.fromString(t).toString());
            }
            groups.put(line.substring(0, eq).trim(), templates);
        }
        d.setGroups(groups);
        d.setFields(fields.size() == groups.size() && !fields.isEmpty() ? fields.toArray(new String[0]) : null);
    }

}
