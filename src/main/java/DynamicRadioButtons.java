/*
 * Builds a window that lists radio buttons in a vertical, scrollable panel, with a button that
 * asks for a name and adds a new option at runtime. Every option joins one ButtonGroup, so
 * selecting one clears the others. The constructor and the click handler both add buttons through
 * the same helper, which uses the shared panel and group fields.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DynamicRadioButtons extends JFrame {
    private JPanel radioPanel;
    private ButtonGroup buttonGroup;
    
    public DynamicRadioButtons() {
        setTitle("Dynamic Radio Buttons Example");
        setSize(400, 300);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        radioPanel = new JPanel();
        radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));
        // Created before the initial options are added, because addRadioButton puts every button
        // into this group.
        buttonGroup = new ButtonGroup();
        
        // Crear algunos radio buttons iniciales
        addRadioButton("Option 1");
        addRadioButton("Option 2");
        addRadioButton("Option 3");
        
        JButton addButton = new JButton("Add New Radio Button");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String optionName = JOptionPane.showInputDialog("Enter option name:");
                // showInputDialog returns null on cancel. Blank or whitespace-only names are
                // rejected, while accepted names keep their surrounding spaces.
                if (optionName != null && !optionName.trim().isEmpty()) {
                    addRadioButton(optionName);
                    // The panel may already be on screen here, so it must lay out and repaint
                    // again for the new button to appear.
                    radioPanel.revalidate();
                    radioPanel.repaint();
                }
            }
        });
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(radioPanel), BorderLayout.CENTER);
        getContentPane().add(addButton, BorderLayout.SOUTH);
    }
    
    private void addRadioButton(String text) {
        JRadioButton radioButton = new JRadioButton(text);
        buttonGroup.add(radioButton);
        radioPanel.add(radioButton);
    }
    
    public static void main(String[] args) {
        // Builds and shows the frame on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new DynamicRadioButtons().setVisible(true);
            }
        });
    }
}
