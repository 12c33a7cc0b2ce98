/*
 * Shows the live state of a heat-exchanger test and sends operator changes to the control system
 * through a CommandSender addressed to a subsystem name. Radio buttons and text fields call
 * private handlers that send commands; the main power, load trip and load power buttons are
 * disabled right after a click. Status reports arrive through updateControlPanel and are applied
 * on the Swing event thread by UpdateRefrigStatus, which decodes the state bits, selects the
 * matching buttons and re-enables only those that would change the state. DisableSystem greys
 * everything out, and the two runnables share the enabled flag, so the first report after a stop
 * marks the panel RUNNING again.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.monitor.ui.CommandSender;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState0;

/**
 * This panel allows the user to control the heat exchanger test.
 * <p>
 * The panel shows and controls:
 * <ol>
 * <li> Main power: off, full, heater
 * <li> Load trip: disable, enable
 * <li> Load control: manual, off, auto
 * <li> Load power: value in watts
 * <li> Load temperature: value in °C
 * <li> Update period: value in seconds
 * </ol>
 * Only the buttons that would change the current state can be pressed.
 * <p>
 * The state is updated via the updateControlPanel(...) mechanism.
 * When the system is stopped, all state changing buttons are disabled
 * and the state indicators are greyed out.
 * 
 * @see RefrigState0
 */
public class HXTestControlPanel extends RefrigControlPanel0 {
  private static final long serialVersionUID = 1L;

  /**
   * Darker than Color.red and Color.green; the status labels use them to show ON, RUNNING, TRIPPED
   * and STOPPED.
   */
  private static final Color RED = new Color(150, 0, 0);
  private static final Color GREEN = new Color(0, 150, 0);

  // The control system interface
  //
  private final CommandSender gui;

  // The text field helpers
  //
  private final TextFieldX periodTFX;
  /**
   * Like periodTFX, these wrap the heater power and temperature fields, take their key and focus
   * events, and return a Double from action() when Enter is pressed.
   */
  private final TextFieldX powerTFX;
  private final TextFieldX tempTFX;

  // The refrigerator subsystem name
  //
  private String subsys;

  // This is true when the buttons should be "live"
  //
  private boolean enabled;
  
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JPanel jPanel3;
  private javax.swing.JRadioButton loadPowerAutoRB;
  private javax.swing.ButtonGroup loadPowerBG;
  private javax.swing.JLabel loadPowerLabel;
  private javax.swing.JRadioButton loadPowerManualRB;
  private javax.swing.JRadioButton loadPowerOffRB;
  private javax.swing.JLabel loadPowerStatus;
  private javax.swing.ButtonGroup loadTripBG;
  private javax.swing.JRadioButton loadTripDisableRB;
  private javax.swing.JRadioButton loadTripEnableRB;
  private javax.swing.JLabel loadTripLabel;
  private javax.swing.JLabel loadTripStatus;
  private javax.swing.ButtonGroup mainPowerBG;
  private javax.swing.JRadioButton mainPowerFullRB;
  private javax.swing.JRadioButton mainPowerHeaterRB;
  private javax.swing.JLabel mainPowerLabel;
  private javax.swing.JRadioButton mainPowerOffRB;
  private javax.swing.JLabel mainPowerStatus;
  private javax.swing.JLabel periodLabel;
  private javax.swing.JTextField periodTextField;
  private javax.swing.JLabel periodUnitsLabel;
  private javax.swing.JTextField powerTextField;
  private javax.swing.JLabel powerUnitsLabel;
  private javax.swing.JLabel stateLabel;
  private javax.swing.JLabel stateStatus;
  private javax.swing.JTextField tempTextField;
  private javax.swing.JLabel tempUnitsLabel;

  /**
   * Creates the panel, initially showing the system as stopped.
   */
  public HXTestControlPanel(CommandSender gui) {
    // The sender must be set before any handler can run, and subsys stays null until setSubsystem
    // is called, so commands sent before then carry a null subsystem name.
    this.gui = gui;
    initComponents();
    // Each helper gets the text field that initComponents has just created and the value 2, so the
    // helpers must be built after initComponents.
    periodTFX = new TextFieldX(periodTextField, 2);
    powerTFX = new TextFieldX(powerTextField, 2);
    tempTFX = new TextFieldX(tempTextField, 2);
    // Both runnables are run at once on the calling thread, not queued. The update first fills
    // every widget from a zero-valued state, and DisableSystem then greys it all and clears
    // enabled, so the first real report switches the panel to RUNNING.
    new UpdateRefrigStatus(new RefrigState0(0, 0, 0, 0)).run();
    new DisableSystem().run();
  }

  /**
   * Builds every widget, connects its listener to a handler method, and lays the widgets out with
   * GroupLayout; it must run before any field other than gui and the constants is used.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    // Each group makes its radio buttons mutually exclusive, so selecting one button in code or by
    // a click deselects the others in that control.
    mainPowerBG = new javax.swing.ButtonGroup();
    loadTripBG = new javax.swing.ButtonGroup();
    loadPowerBG = new javax.swing.ButtonGroup();
    jPanel1 = new javax.swing.JPanel();
    jPanel2 = new javax.swing.JPanel();
    loadPowerLabel = new javax.swing.JLabel();
    powerUnitsLabel = new javax.swing.JLabel();
    mainPowerOffRB = new javax.swing.JRadioButton();
    mainPowerFullRB = new javax.swing.JRadioButton();
    loadTripLabel = new javax.swing.JLabel();
    loadTripDisableRB = new javax.swing.JRadioButton();
    loadTripEnableRB = new javax.swing.JRadioButton();
    loadPowerManualRB = new javax.swing.JRadioButton();
    loadPowerOffRB = new javax.swing.JRadioButton();
    loadPowerAutoRB = new javax.swing.JRadioButton();
    tempTextField = new javax.swing.JTextField();
    tempUnitsLabel = new javax.swing.JLabel();
    mainPowerStatus = new javax.swing.JLabel();
    loadPowerStatus = new javax.swing.JLabel();
    loadTripStatus = new javax.swing.JLabel();
    stateLabel = new javax.swing.JLabel();
    mainPowerHeaterRB = new javax.swing.JRadioButton();
    stateStatus = new javax.swing.JLabel();
    mainPowerLabel = new javax.swing.JLabel();
    periodLabel = new javax.swing.JLabel();
    periodTextField = new javax.swing.JTextField();
    periodUnitsLabel = new javax.swing.JLabel();
    powerTextField = new javax.swing.JTextField();
    jPanel3 = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();
    jLabel2 = new javax.swing.JLabel();
    jLabel3 = new javax.swing.JLabel();

    GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGap(0, 100, Short.MAX_VALUE)
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGap(0, 100, Short.MAX_VALUE)
    );

    jPanel2.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
    jPanel2.setForeground(java.awt.Color.blue);
    jPanel2.setFocusable(false);
    // Font style 1 is Font.BOLD, so every label and button here is 12-point bold Dialog.
    loadPowerLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    loadPowerLabel.setText("Heater Power:");

    powerUnitsLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    powerUnitsLabel.setText("watts");

    mainPowerBG.add(mainPowerOffRB);
    mainPowerOffRB.setFont(new java.awt.Font("Dialog", 1, 12));
    mainPowerOffRB.setText("Off");
    // A non-focusable button does not take keyboard focus when clicked, so a text field being
    // edited keeps its focus.
    mainPowerOffRB.setFocusable(false);
    // Each radio button's listener only forwards to its handler. The handler maps the button to a
    // numeric command value.
    mainPowerOffRB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mainPowerOffRBActionPerformed(evt);
      }
    });

    mainPowerBG.add(mainPowerFullRB);
    mainPowerFullRB.setFont(new java.awt.Font("Dialog", 1, 12));
    mainPowerFullRB.setText("Full");
    mainPowerFullRB.setFocusable(false);
    mainPowerFullRB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mainPowerFullRBActionPerformed(evt);
      }
    });

    loadTripLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    loadTripLabel.setText("Heat Load Trip:");

    loadTripBG.add(loadTripDisableRB);
    loadTripDisableRB.setFont(new java.awt.Font("Dialog", 1, 12));
    loadTripDisableRB.setText("Disable");
    loadTripDisableRB.setFocusable(false);
    loadTripDisableRB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        loadTripDisableRBActionPerformed(evt);
      }
    });

    loadTripBG.add(loadTripEnableRB);
    loadTripEnableRB.setFont(new java.awt.Font("Dialog", 1, 12));
    loadTripEnableRB.setText("Enable");
    loadTripEnableRB.setFocusable(false);
    loadTripEnableRB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        loadTripEnableRBActionPerformed(evt);
      }
    });

    loadPowerBG.add(loadPowerManualRB);
    loadPowerManualRB.setFont(new java.awt.Font("Dialog", 1, 12));
    loadPowerManualRB.setText("Manual");
    loadPowerManualRB.setFocusable(false);
    loadPowerManualRB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        loadPowerManualRBActionPerformed(evt);
      }
    });

    loadPowerBG.add(loadPowerOffRB);
    loadPowerOffRB.setFont(new java.awt.Font("Dialog", 1, 12));
    loadPowerOffRB.setText("Off");
    loadPowerOffRB.setFocusable(false);
    loadPowerOffRB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        loadPowerOffRBActionPerformed(evt);
      }
    });

    loadPowerBG.add(loadPowerAutoRB);
    loadPowerAutoRB.setFont(new java.awt.Font("Dialog", 1, 12));
    loadPowerAutoRB.setText("Auto");
    loadPowerAutoRB.setFocusable(false);
    loadPowerAutoRB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        loadPowerAutoRBActionPerformed(evt);
      }
    });

    tempTextField.setText("...");
    // Each text field has three listeners: focus loss, Enter (action) and typed keys. Each one
    // forwards to the field's TextFieldX, which turns typed text into the value that is sent.
    tempTextField.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusLost(java.awt.event.FocusEvent evt) {
        tempTextFieldFocusLost(evt);
      }
    });
    tempTextField.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        tempTextFieldActionPerformed(evt);
      }
    });
    tempTextField.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        tempTextFieldKeyTyped(evt);
      }
    });

    tempUnitsLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    tempUnitsLabel.setText("°C");

    mainPowerStatus.setFont(new java.awt.Font("Dialog", 1, 12));
    mainPowerStatus.setText("...");

    loadPowerStatus.setFont(new java.awt.Font("Dialog", 1, 12));
    loadPowerStatus.setText("...");

    loadTripStatus.setFont(new java.awt.Font("Dialog", 1, 12));
    loadTripStatus.setText("...");

    stateLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    stateLabel.setText("DAQ State:");
    stateLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);

    mainPowerBG.add(mainPowerHeaterRB);
    mainPowerHeaterRB.setFont(new java.awt.Font("Dialog", 1, 12));
    mainPowerHeaterRB.setText("Heater");
    mainPowerHeaterRB.setFocusable(false);
    mainPowerHeaterRB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mainPowerHeaterRBActionPerformed(evt);
      }
    });

    stateStatus.setFont(new java.awt.Font("Dialog", 1, 12));
    stateStatus.setText("....");

    mainPowerLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    mainPowerLabel.setText("Main Power:");

    periodLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    periodLabel.setText("Update Period:");

    periodTextField.setText("...");
    // Keeps the update period field from collapsing below 50 by 19 pixels when the layout shrinks.
    periodTextField.setMinimumSize(new java.awt.Dimension(50, 19));
    periodTextField.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusLost(java.awt.event.FocusEvent evt) {
        periodTextFieldFocusLost(evt);
      }
    });
    periodTextField.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        periodTextFieldActionPerformed(evt);
      }
    });
    periodTextField.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        periodTextFieldKeyTyped(evt);
      }
    });

    periodUnitsLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    periodUnitsLabel.setText("sec");

    powerTextField.setText("...");
    powerTextField.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusLost(java.awt.event.FocusEvent evt) {
        powerTextFieldFocusLost(evt);
      }
    });
    powerTextField.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        powerTextFieldActionPerformed(evt);
      }
    });
    powerTextField.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        powerTextFieldKeyTyped(evt);
      }
    });

    // The white, blue-bordered box holding the three stacked title labels to the left of the
    // controls.
    jPanel3.setBackground(java.awt.Color.white);
    jPanel3.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.blue));
    jPanel3.setForeground(java.awt.Color.blue);
    jLabel1.setFont(new java.awt.Font("Dialog", 1, 14));
    jLabel1.setForeground(java.awt.Color.blue);
    jLabel1.setText("Heat");

    jLabel2.setFont(new java.awt.Font("Dialog", 1, 14));
    jLabel2.setForeground(java.awt.Color.blue);
    jLabel2.setText("Exchanger");

    jLabel3.setFont(new java.awt.Font("Dialog", 1, 14));
    jLabel3.setForeground(java.awt.Color.blue);
    jLabel3.setText("Test");

    GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
    jPanel3.setLayout(jPanel3Layout);
    // Flexible container gaps on both sides centre the three title labels horizontally inside
    // their box.
    jPanel3Layout.setHorizontalGroup(
      jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel3Layout.createSequentialGroup()
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(jLabel1)
          .addComponent(jLabel2)
          .addComponent(jLabel3))
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    jPanel3Layout.setVerticalGroup(
      jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel3Layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jLabel1)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jLabel3)
        .addContainerGap())
    );

    GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    // Columns run left to right: the title box, a right-aligned column of row labels, then one
    // sequential group per row. Each row starts with an 84-pixel status label, so the buttons in
    // all four rows start at the same x position.
    jPanel2Layout.setHorizontalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addGap(18, 18, 18)
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(loadPowerLabel, GroupLayout.Alignment.TRAILING)
          .addComponent(loadTripLabel, GroupLayout.Alignment.TRAILING)
          .addComponent(mainPowerLabel, GroupLayout.Alignment.TRAILING)
          .addComponent(stateLabel, GroupLayout.Alignment.TRAILING))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(jPanel2Layout.createSequentialGroup()
            .addComponent(stateStatus, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
            .addGap(70, 70, 70)
            .addComponent(periodLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(periodTextField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(6, 6, 6)
            .addComponent(periodUnitsLabel))
          .addGroup(jPanel2Layout.createSequentialGroup()
            .addComponent(loadTripStatus, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
            .addGap(1, 1, 1)
            .addComponent(loadTripDisableRB)
            .addGap(18, 18, 18)
            .addComponent(loadTripEnableRB))
          .addGroup(jPanel2Layout.createSequentialGroup()
            .addComponent(loadPowerStatus, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
            .addGap(1, 1, 1)
            .addComponent(loadPowerOffRB)
            .addGap(18, 18, 18)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(powerTextField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(powerUnitsLabel))
              .addComponent(loadPowerManualRB))
            .addGap(27, 27, 27)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(tempTextField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addGap(3, 3, 3)
                .addComponent(tempUnitsLabel))
              .addComponent(loadPowerAutoRB)))
          .addGroup(jPanel2Layout.createSequentialGroup()
            .addComponent(mainPowerStatus, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
            .addGap(1, 1, 1)
            .addComponent(mainPowerOffRB)
            .addGap(18, 18, 18)
            .addComponent(mainPowerFullRB)
            .addGap(18, 18, 18)
            .addComponent(mainPowerHeaterRB)))
        .addContainerGap())
    );
    // The four control rows are baseline-aligned top to bottom, with the title box bottom-aligned
    // beside them. The power and temperature fields form a final row below both.
    jPanel2Layout.setVerticalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createSequentialGroup()
        .addGap(10, 10, 10)
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(jPanel2Layout.createSequentialGroup()
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(stateLabel)
              .addComponent(periodLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
              .addComponent(periodTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addComponent(periodUnitsLabel)
              .addComponent(stateStatus, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
            .addGap(2, 2, 2)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(mainPowerStatus)
              .addComponent(mainPowerOffRB)
              .addComponent(mainPowerFullRB)
              .addComponent(mainPowerLabel)
              .addComponent(mainPowerHeaterRB))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(loadTripLabel)
              .addComponent(loadTripStatus)
              .addComponent(loadTripDisableRB)
              .addComponent(loadTripEnableRB))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(loadPowerLabel)
              .addComponent(loadPowerStatus)
              .addComponent(loadPowerOffRB)
              .addComponent(loadPowerManualRB)
              .addComponent(loadPowerAutoRB)))
          .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
            .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(6, 6, 6)))
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(powerTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(powerUnitsLabel)
          .addComponent(tempTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(tempUnitsLabel))
        .addGap(8, 8, 8))
    );
    // The outer layout centres the bordered panel horizontally with stretchable gaps and gives it
    // a fixed 5-pixel margin above and below.
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGap(5, 5, 5)
        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addGap(5, 5, 5))
    );
  }//GEN-END:initComponents

    /**
     * Enter in the period field sends the period only when the helper returns a non-null value;
     * otherwise nothing is sent.
     */
    private void periodTextFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_periodTextFieldActionPerformed
      Double value = (Double) periodTFX.action();
      if (value != null) {
        // Seconds are converted to whole milliseconds by truncation. For example, 2.5 becomes 2500
        // and 0.0015 becomes 1. Values above about 2.1 million seconds saturate at
        // Integer.MAX_VALUE.
        gui.sendCommand(subsys, null, "setTickMillis", new Object[] {(int) (1000*value)});
      }
    }//GEN-LAST:event_periodTextFieldActionPerformed

    /**
     * Sends the typed heater power in watts unchanged as a Double, only when the helper yields a
     * value.
     */
    private void powerTextFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_powerTextFieldActionPerformed
      Double value = (Double) powerTFX.action();
      if (value != null) {
        gui.sendCommand(subsys, null, "setLoadPower", new Object[] {value});
      }
    }//GEN-LAST:event_powerTextFieldActionPerformed

    /**
     * The main power handlers map Off, Full and Heater to 0, 1 and -1. The load power handlers
     * below use the same pattern for Off, Manual and Auto.
     */
    private void mainPowerOffRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mainPowerOffRBActionPerformed
      setMainPowerState(0);
    }//GEN-LAST:event_mainPowerOffRBActionPerformed

    private void loadTripDisableRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loadTripDisableRBActionPerformed
      setLoadTripState(0);
    }//GEN-LAST:event_loadTripDisableRBActionPerformed

    private void mainPowerFullRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mainPowerFullRBActionPerformed
      setMainPowerState(1);
    }//GEN-LAST:event_mainPowerFullRBActionPerformed

    private void loadTripEnableRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loadTripEnableRBActionPerformed
      setLoadTripState(1);
    }//GEN-LAST:event_loadTripEnableRBActionPerformed

    private void loadPowerManualRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loadPowerManualRBActionPerformed
      setLoadPowerState(1);
    }//GEN-LAST:event_loadPowerManualRBActionPerformed

    private void loadPowerOffRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loadPowerOffRBActionPerformed
      setLoadPowerState(0);
    }//GEN-LAST:event_loadPowerOffRBActionPerformed

    /**
     * Auto is sent as -1, and Manual as 1.
     */
    private void loadPowerAutoRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loadPowerAutoRBActionPerformed
      setLoadPowerState(-1);
    }//GEN-LAST:event_loadPowerAutoRBActionPerformed

    /**
     * Sends the typed temperature in °C unchanged as a Double, only when the helper yields a
     * value.
     */
    private void tempTextFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_tempTextFieldActionPerformed
      Double value = (Double) tempTFX.action();
      if (value != null) {
        gui.sendCommand(subsys, null, "setLoadTemp", new Object[] {value});
      }
    }//GEN-LAST:event_tempTextFieldActionPerformed

    private void mainPowerHeaterRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mainPowerHeaterRBActionPerformed
      setMainPowerState(-1);
    }//GEN-LAST:event_mainPowerHeaterRBActionPerformed

    /**
     * The focus and key handlers only pass the event on to the matching helper; no command is sent
     * from them.
     */
    private void periodTextFieldFocusLost(FocusEvent evt) {//GEN-FIRST:event_periodTextFieldFocusLost
      periodTFX.focusLost();
    }//GEN-LAST:event_periodTextFieldFocusLost

    private void periodTextFieldKeyTyped(KeyEvent evt) {//GEN-FIRST:event_periodTextFieldKeyTyped
      periodTFX.keyTyped(evt.getKeyChar());
    }//GEN-LAST:event_periodTextFieldKeyTyped

    private void powerTextFieldFocusLost(FocusEvent evt) {//GEN-FIRST:event_powerTextFieldFocusLost
      powerTFX.focusLost();
    }//GEN-LAST:event_powerTextFieldFocusLost

    private void powerTextFieldKeyTyped(KeyEvent evt) {//GEN-FIRST:event_powerTextFieldKeyTyped
      powerTFX.keyTyped(evt.getKeyChar());
    }//GEN-LAST:event_powerTextFieldKeyTyped

    private void tempTextFieldFocusLost(FocusEvent evt) {//GEN-FIRST:event_tempTextFieldFocusLost
      tempTFX.focusLost();
    }//GEN-LAST:event_tempTextFieldFocusLost

    private void tempTextFieldKeyTyped(KeyEvent evt) {//GEN-FIRST:event_tempTextFieldKeyTyped
      tempTFX.keyTyped(evt.getKeyChar());
    }//GEN-LAST:event_tempTextFieldKeyTyped

    /**
     * Set the subsystem for command addressing.
     * 
     * @param name - the subsystem
     */
    @Override
    public void setSubsystem(String name) {
      // Every command built afterwards uses this name as its destination, and it can be changed at
      // any time.
      subsys = name;
    }
    
  /**
   * Updates the panel from the refrigerator state. The update is
   * dispatched to the Swing event thread.
   * 
   * @param rs - the RefrigState object to base the update on.
   */
  @Override
  public void updateControlPanel(final RefrigState rs) {
    // Callers may be on any thread, because the widget changes are queued to the event thread.
    // Reports are applied in the order they are queued.
    SwingUtilities.invokeLater(new UpdateRefrigStatus(rs));
  }

  /**
   * Turns off the entire refrigerator state panel, indicating that
   * the control system is down. The update is dispatched to the Swing
   * event thread.
   */
  @Override
  public void disableSystem() {
    // Queued on the same event thread as the updates, so a stop and a later report are applied in
    // the order they arrive.
    SwingUtilities.invokeLater(new DisableSystem());
  }

  /**
   * Sets the state of the main power and sends it off to the control
   * system. The state changing buttons are disabled until the change
   * shows up in the reported state.
   * 
   * @param value - 0:off, 1:full, -1:heater
   */
  private void setMainPowerState(int value) {
    // Disabling the whole group, including the button just clicked, blocks repeat commands. The
    // buttons stay disabled until the next UpdateRefrigStatus resets them from the reported bits.
    mainPowerOffRB.setEnabled(false);
    mainPowerFullRB.setEnabled(false);
    mainPowerHeaterRB.setEnabled(false);
    // The int value is sent as a one-element argument array with a null second argument, the same
    // form every command in this panel uses.
    gui.sendCommand(subsys, null, "setMainPowerEnable", new Object[] {value});
  }

  /**
   * Sets the state of the load trip and sends it off to the control
   * system. The state changing buttons are disabled until the change
   * shows up in the reported state.
   * 
   * @param value - 0:disable, 1:enable
   */
  private void setLoadTripState(int value) {
    // Both trip buttons stay disabled until the next report re-enables the one that is not
    // selected.
    loadTripDisableRB.setEnabled(false);
    loadTripEnableRB.setEnabled(false);
    gui.sendCommand(subsys, null, "setLoadTripEnable", new Object[] {value});
  }

  /**
   * Sets the state of the load power and sends it off to the control
   * system. The state changing buttons are disabled until the change
   * shows up in the reported state.
   * 
   * @param value - 0:off, 1:manual, -1:automatic.
   */
  private void setLoadPowerState(int value) {
    // All three load power buttons stay disabled until the next report decides which may be
    // pressed.
    loadPowerOffRB.setEnabled(false);
    loadPowerManualRB.setEnabled(false);
    loadPowerAutoRB.setEnabled(false);
    gui.sendCommand(subsys, null, "setLoadPowerEnable", new Object[] {value});
  }

  /**
   * Sends the heat load power to the control system.
   * 
   * @param value - the heat load power in watts
   */
  private void setLoadPower(double value) {
    gui.sendCommand(subsys, null, "setLoadPower", new Object[] {value});
  }

  /**
   * Sends the heat load temperature to the control system.
   * 
   * @param value - the heat load temperature in °C
   */
  private void setLoadTemp(double value) {
    gui.sendCommand(subsys, null, "setLoadTemp", new Object[] {value});
  }

  /**
   * Sends the state update period to the control system. The value
   * is not checked.
   * 
   * @param value - the update period in milliseconds
   */
  private void setTickMillis(int value) {
    gui.sendCommand(subsys, null, "setTickMillis", new Object[] {value});
  }

  /**
   * Updates the panel from a refrigerator state, looking only at the
   * state bits that are known here.
   */
  class UpdateRefrigStatus implements Runnable {
    /**
     * The state is held as a RefrigState0 because the bit and value getters used below come from
     * that type.
     */
    private final RefrigState0 rs;

    UpdateRefrigStatus(RefrigState rs) {
      // The cast requires a RefrigState0; any other RefrigState type throws ClassCastException
      // here, when updateControlPanel builds the runnable on the caller's thread.
      this.rs = (RefrigState0) rs;
    }

    /**
     * Runs on the event thread when queued by updateControlPanel, or directly from the
     * constructor.
     */
    @Override
    public void run() {
      // Mark the system as running if it was stopped
      //
      if (!enabled) {
        // Only a stopped panel is relabelled. Later reports leave the label alone until
        // DisableSystem clears the enabled flag again.
        stateStatus.setText("RUNNING");
        stateStatus.setForeground(GREEN);
        mainPowerStatus.setEnabled(true);
        loadTripStatus.setEnabled(true);
        loadPowerStatus.setEnabled(true);
        enabled = true;
      }

      // Get the system state and check the main power bits
      //
      int st = rs.getSystemState();
      // Bit 0 means main power on, bit 1 means tripped and bit 5 (0x20) means heater mode. For
      // example, 0x21 reads as HEATER and 0x02 reads as TRIPPED.
      boolean on = ((st & 1) != 0);
      boolean tr = ((st & 2) != 0);
      boolean heat = ((st & 0x20) != 0);
      
      // The heater bit is checked only when power is on, and the trip bit only when it is off. So
      // 0x22 shows TRIPPED, and 0x03 shows FULL in green.
      mainPowerStatus.setText(on ? (heat ? "HEATER" : "FULL") : (tr ? "TRIPPED" : "OFF"));
      mainPowerStatus.setForeground(on ? GREEN : (tr ? RED : Color.black));

      // The current main power state dictates which button is on
      //
      JRadioButton selButton = (on ? (heat ? mainPowerHeaterRB : mainPowerFullRB) : mainPowerOffRB);
      // Selecting in code does not fire the button's listener, so no command is sent back.
      selButton.setSelected(true);
      mainPowerOffRB.setEnabled(selButton != mainPowerOffRB);
      // While tripped, only Off can be enabled, and Off is itself disabled when already selected.
      // So for 0x02 all three main power buttons end up disabled.
      mainPowerFullRB.setEnabled(selButton != mainPowerFullRB && !tr);
      mainPowerHeaterRB.setEnabled(selButton != mainPowerHeaterRB && !tr);

      // Update the state of the load trip
      //
      on = ((st & 8) != 0);
      // Bit 3 (0x08) set means the trip is enabled. The selected button is disabled and the other
      // one is enabled.
      loadTripStatus.setText(on ? "ENABLED" : "DISABLED");
      loadTripStatus.setForeground(on ? GREEN : Color.black);

      selButton = (on ? loadTripEnableRB : loadTripDisableRB);
      selButton.setSelected(true);
      loadTripDisableRB.setEnabled(selButton != loadTripDisableRB);
      loadTripEnableRB.setEnabled(selButton != loadTripEnableRB);

      // Update the state of the heat load
      //
      on = ((st & 4) != 0);
      boolean auto = ((st & 0x10) != 0);

      // Bit 2 (0x04) means load on and bit 4 (0x10) means auto. Load off with auto set (0x10) has
      // no matching button, so the group is cleared and every load button is disabled.
      selButton = (on ? (auto ? loadPowerAutoRB : loadPowerManualRB) : (auto ? null : loadPowerOffRB));
      if (selButton != null) {
        selButton.setSelected(true);
        loadPowerOffRB.setEnabled(selButton != loadPowerOffRB);
        loadPowerManualRB.setEnabled(selButton != loadPowerManualRB);
        loadPowerAutoRB.setEnabled(selButton != loadPowerAutoRB);
      } else {
        // With no matching button, auto is reassigned to the main power bit, so the status shows
        // ON when main power is on and OFF otherwise. For example, 0x11 gives ON in green.
        loadPowerBG.clearSelection();
        loadPowerOffRB.setEnabled(false);
        loadPowerManualRB.setEnabled(false);
        loadPowerAutoRB.setEnabled(false);
        
        // Use the main power bit to determine state
        //
        auto = ((st & 1) != 0);
      }
      // Four outcomes: 0x14 gives AUTO in red, 0x04 gives MANUAL in green, 0x00 gives OFF in
      // black, and the no-button case gives ON or OFF.
      loadPowerStatus.setText(on ? (auto ? "AUTO" : "MANUAL") : (auto ? "ON" : "OFF"));
      loadPowerStatus.setForeground(on ? (auto ? RED : GREEN) : (auto ? GREEN : Color.black));

      // Set the text fields
      //
      periodTFX.update(rs.getTickMillis()/1000.0, true);
      // The period is converted from milliseconds to seconds, for example 1500 to 1.5, and is
      // always passed true. The power and temperature flags are false exactly when the load
      // buttons were all disabled above.
      powerTFX.update(rs.getLoadPower(), selButton != null);
      tempTFX.update(rs.getLoadTemp(), selButton != null);
    }
  }
  
  /**
   * This class is for disabling the status panel when the system stops.
   * We simply grey and/or disable all the controls.
   */
  class DisableSystem implements Runnable {

    @Override
    public void run() {
      // Unlike UpdateRefrigStatus, this also disables the three text fields directly, and clears
      // no button selection, so the last reported choices stay visible but grey.
      stateStatus.setText("STOPPED");
      stateStatus.setForeground(RED);
      mainPowerStatus.setEnabled(false);
      mainPowerOffRB.setEnabled(false);
      mainPowerFullRB.setEnabled(false);
      mainPowerHeaterRB.setEnabled(false);
      loadTripStatus.setEnabled(false);
      loadTripDisableRB.setEnabled(false);
      loadTripEnableRB.setEnabled(false);
      loadPowerStatus.setEnabled(false);
      loadPowerOffRB.setEnabled(false);
      loadPowerManualRB.setEnabled(false);
      loadPowerAutoRB.setEnabled(false);
      powerTextField.setEnabled(false);
      tempTextField.setEnabled(false);
      periodTextField.setEnabled(false);
      // Clearing the flag makes the next UpdateRefrigStatus relabel the panel RUNNING and
      // re-enable the three status labels.
      enabled = false;
    }
  }
}
