/*
 * Shows the live state of a refrigeration subsystem and sends it control commands through a
 * CommandSender. Clicking a radio button or pressing Enter in a text field builds a command
 * (setMainPowerEnable, setLoadTripEnable, setLoadPowerEnable, setTickMillis, setLoadPower,
 * setLoadTemp) addressed to the subsystem name from setSubsystem. Status flows the other way:
 * updateControlPanel and disableSystem queue UpdateRefrigStatus or DisableSystem on the Swing
 * event thread. UpdateRefrigStatus decodes the state bit field into status labels, button
 * selections and enablement. The shared enabled flag records whether the panel is live or greyed
 * out. Clicked button groups stay disabled until the next status update recomputes them.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.monitor.ui.CommandSender;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState0;

/**
 * Fills in the three abstract hooks of RefrigControlPanel0; the rest is private wiring between
 * Swing widgets, the three TextFieldX helpers and the command sender.
 */
public class SubscaleControlPanel0 extends RefrigControlPanel0
{
   /**
    * Darker shades than Color.RED and Color.GREEN (150 instead of 255 in one channel), used for
    * status text on the default background.
    */
   private static final Color RED = new Color(150, 0, 0);
   private static final Color GREEN = new Color(0, 150, 0);

   /**
    * Receives every outgoing command; each call passes the current subsys as the target and null
    * as the second argument.
    */
   private final CommandSender gui;

   /**
    * Wrap the three editable text fields; each is built with 2 as its second argument and handles
    * typing, focus loss, Enter and display refresh for its field.
    */
   private final TextFieldX periodTFX;
   private final TextFieldX powerTFX;
   private final TextFieldX tempTFX;
   /**
    * Target of every sendCommand call; it stays null until setSubsystem is called, so commands
    * sent before then carry a null subsystem name.
    */
   private String subsys;
   /**
    * True while the panel shows a running system; UpdateRefrigStatus sets it on its first run
    * after a disable, and DisableSystem clears it.
    */
   private boolean enabled;

   public SubscaleControlPanel0(final CommandSender gui)
   {
      this.gui = gui;
      // Must run before the TextFieldX wrappers are built, because they take the text fields that
      // initComponents creates.
      initComponents();
      this.periodTFX = new TextFieldX(periodTextField, 2);
      this.powerTFX = new TextFieldX(powerTextField, 2);
      this.tempTFX = new TextFieldX(tempTextField, 2);
      // Runs directly on the constructing thread with an all-zero state: every status reads OFF or
      // DISABLED, the Off and Disable buttons are selected, and the period field shows 0.0
      // seconds.
      new UpdateRefrigStatus(new RefrigState0(0, 0, 0.0, 0.0)).run();
      // Immediately greys the panel and resets enabled, so the panel starts STOPPED until the
      // first real status update arrives.
      new DisableSystem().run();
   }

   // <editor-fold defaultstate="collapsed" desc="Generated Code">
   private void initComponents()
   {

      // Each ButtonGroup makes its radio buttons mutually exclusive; the main power group has
      // three buttons, the load trip group two and the load power group three.
      mainPowerBG = new ButtonGroup();
      loadTripBG = new ButtonGroup();
      loadPowerBG = new ButtonGroup();
      jPanel1 = new JPanel();
      jPanel2 = new JPanel();
      loadPowerLabel = new JLabel();
      powerUnitsLabel = new JLabel();
      mainPowerOffRB = new JRadioButton();
      mainPowerFullRB = new JRadioButton();
      loadTripLabel = new JLabel();
      loadTripDisableRB = new JRadioButton();
      loadTripEnableRB = new JRadioButton();
      loadPowerManualRB = new JRadioButton();
      loadPowerOffRB = new JRadioButton();
      loadPowerAutoRB = new JRadioButton();
      tempTextField = new JTextField();
      tempUnitsLabel = new JLabel();
      mainPowerStatus = new JLabel();
      loadPowerStatus = new JLabel();
      loadTripStatus = new JLabel();
      stateLabel = new JLabel();
      mainPowerHeaterRB = new JRadioButton();
      stateStatus = new JLabel();
      mainPowerLabel = new JLabel();
      periodLabel = new JLabel();
      periodTextField = new JTextField();
      periodUnitsLabel = new JLabel();
      powerTextField = new JTextField();
      jPanel3 = new JPanel();
      jLabel1 = new JLabel();
      jLabel2 = new JLabel();
      jLabel3 = new JLabel();

      // <editor-fold defaultstate="collapsed" desc="jPanel1">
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
      // </editor-fold>

      // <editor-fold defaultstate="collapsed" desc="jPanel2">
      jPanel2.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
      jPanel2.setForeground(Color.blue);
      jPanel2.setFocusable(false);

      loadPowerLabel.setText("Heater Power:");

      powerUnitsLabel.setText("watts");

      // Each radio button forwards its click to a one-line handler, which calls the matching
      // setXxxState with a numeric code.
      mainPowerBG.add(mainPowerOffRB);
      mainPowerOffRB.setText("Off");
      mainPowerOffRB.setFocusable(false);
      mainPowerOffRB.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            mainPowerOffRBActionPerformed(evt);
         }
      });

      mainPowerBG.add(mainPowerFullRB);
      mainPowerFullRB.setText("Full");
      mainPowerFullRB.setFocusable(false);
      mainPowerFullRB.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            mainPowerFullRBActionPerformed(evt);
         }
      });

      loadTripLabel.setText("Heat Load Trip:");

      loadTripBG.add(loadTripDisableRB);
      loadTripDisableRB.setText("Disable");
      loadTripDisableRB.setFocusable(false);
      loadTripDisableRB.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            loadTripDisableRBActionPerformed(evt);
         }
      });

      loadTripBG.add(loadTripEnableRB);
      loadTripEnableRB.setText("Enable");
      loadTripEnableRB.setFocusable(false);
      loadTripEnableRB.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            loadTripEnableRBActionPerformed(evt);
         }
      });

      loadPowerBG.add(loadPowerManualRB);
      loadPowerManualRB.setText("Manual");
      loadPowerManualRB.setFocusable(false);
      loadPowerManualRB.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            loadPowerManualRBActionPerformed(evt);
         }
      });

      loadPowerBG.add(loadPowerOffRB);
      loadPowerOffRB.setText("Off");
      loadPowerOffRB.setFocusable(false);
      loadPowerOffRB.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            loadPowerOffRBActionPerformed(evt);
         }
      });

      loadPowerBG.add(loadPowerAutoRB);
      loadPowerAutoRB.setText("Auto");
      loadPowerAutoRB.setFocusable(false);
      loadPowerAutoRB.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            loadPowerAutoRBActionPerformed(evt);
         }
      });

      // Placeholder text, replaced on the first UpdateRefrigStatus run.
      tempTextField.setText("...");
      // Each text field has three listeners: loss of focus, Enter (action) and typed keys, all
      // forwarded to the field's TextFieldX.
      tempTextField.addFocusListener(new FocusAdapter()
      {
         public void focusLost(FocusEvent evt)
         {
            tempTextFieldFocusLost(evt);
         }
      });
      tempTextField.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            tempTextFieldActionPerformed(evt);
         }
      });
      tempTextField.addKeyListener(new KeyAdapter()
      {
         public void keyTyped(KeyEvent evt)
         {
            tempTextFieldKeyTyped(evt);
         }
      });

      // Unit label showing the degree Celsius sign.
      tempUnitsLabel.setText("\u00b0C");

      mainPowerStatus.setText("...");

      loadPowerStatus.setText("...");

      loadTripStatus.setText("...");

      stateLabel.setText("DAQ State:");
      stateLabel.setHorizontalTextPosition(SwingConstants.LEADING);

      mainPowerBG.add(mainPowerHeaterRB);
      mainPowerHeaterRB.setText("Heater");
      mainPowerHeaterRB.setFocusable(false);
      mainPowerHeaterRB.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            mainPowerHeaterRBActionPerformed(evt);
         }
      });

      stateStatus.setText("....");

      mainPowerLabel.setText("Main Power:");

      periodLabel.setText("Update Period:");

      periodTextField.setText("...");
      // Keeps the period field at least 50 pixels wide so the layout cannot squeeze it to nothing.
      periodTextField.setMinimumSize(new Dimension(50, 19));
      periodTextField.addFocusListener(new FocusAdapter()
      {
         public void focusLost(FocusEvent evt)
         {
            periodTextFieldFocusLost(evt);
         }
      });
      periodTextField.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            periodTextFieldActionPerformed(evt);
         }
      });
      periodTextField.addKeyListener(new KeyAdapter()
      {
         public void keyTyped(KeyEvent evt)
         {
            periodTextFieldKeyTyped(evt);
         }
      });

      periodUnitsLabel.setText("sec");

      powerTextField.setText("...");
      powerTextField.addFocusListener(new FocusAdapter()
      {
         public void focusLost(FocusEvent evt)
         {
            powerTextFieldFocusLost(evt);
         }
      });
      powerTextField.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            powerTextFieldActionPerformed(evt);
         }
      });
      powerTextField.addKeyListener(new KeyAdapter()
      {
         public void keyTyped(KeyEvent evt)
         {
            powerTextFieldKeyTyped(evt);
         }
      });

      jPanel3.setBackground(Color.white);
      jPanel3.setBorder(BorderFactory.createLineBorder(Color.blue));
      jPanel3.setForeground(Color.blue);

      // Style 1 is Font.BOLD; the three bold blue labels stack into a title box inside jPanel3.
      jLabel1.setFont(new Font("Dialog", 1, 14));
      jLabel1.setForeground(Color.blue);
      jLabel1.setText("Subscale");

      jLabel2.setFont(new Font("Dialog", 1, 14));
      jLabel2.setForeground(Color.blue);
      jLabel2.setText("Camera");

      jLabel3.setFont(new Font("Dialog", 1, 14));
      jLabel3.setForeground(Color.blue);
      jLabel3.setText("Test");

      GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
      jPanel3.setLayout(jPanel3Layout);
      jPanel3Layout.setHorizontalGroup(
         jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(jPanel3Layout.createSequentialGroup()
            .addContainerGap(-1, Short.MAX_VALUE)
            .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addComponent(jLabel3)
               .addComponent(jLabel2)
               .addComponent(jLabel1))
            .addContainerGap(-1, Short.MAX_VALUE))
      );
      jPanel3Layout.setVerticalGroup(
         jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(jPanel3Layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jLabel1)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jLabel2, -2, 17, -2)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jLabel3)
            .addContainerGap())
      );

      GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
      jPanel2.setLayout(jPanel2Layout);
      // In these layout calls, -2 stands for GroupLayout.PREFERRED_SIZE and -1 for
      // GroupLayout.DEFAULT_SIZE, so (-2, -1, -2) pins a component at its preferred size. Status
      // labels are fixed at 84 pixels so the radio buttons line up in columns.
      jPanel2Layout.setHorizontalGroup(
         jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(jPanel2Layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jPanel3, -2, -1, -2)
            .addGap(18, 18, 18)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
               .addComponent(loadPowerLabel)
               .addComponent(loadTripLabel)
               .addComponent(mainPowerLabel)
               .addComponent(stateLabel))
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addGroup(jPanel2Layout.createSequentialGroup()
                  .addComponent(stateStatus, -2, 84, -2)
                  .addGap(70, 70, 70)
                  .addComponent(periodLabel)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(periodTextField, -1, -1, -2)
                  .addGap(6, 6, 6)
                  .addComponent(periodUnitsLabel))
               .addGroup(jPanel2Layout.createSequentialGroup()
                  .addComponent(loadTripStatus, -2, 84, -2)
                  .addGap(1, 1, 1)
                  .addComponent(loadTripDisableRB)
                  .addGap(18, 18, 18)
                  .addComponent(loadTripEnableRB))
               .addGroup(jPanel2Layout.createSequentialGroup()
                  .addComponent(loadPowerStatus, -2, 84, -2)
                  .addGap(1, 1, 1)
                  .addComponent(loadPowerOffRB)
                  .addGap(18, 18, 18)
                  .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(powerTextField, -2, 50, -2)
                        .addGap(4, 4, 4)
                        .addComponent(powerUnitsLabel))
                     .addComponent(loadPowerManualRB))
                  .addGap(27, 27, 27)
                  .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(tempTextField, -2, 50, -2)
                        .addGap(3, 3, 3)
                        .addComponent(tempUnitsLabel))
                     .addComponent(loadPowerAutoRB)))
               .addGroup(jPanel2Layout.createSequentialGroup()
                  .addComponent(mainPowerStatus, -2, 84, -2)
                  .addGap(1, 1, 1)
                  .addComponent(mainPowerOffRB)
                  .addGap(18, 18, 18)
                  .addComponent(mainPowerFullRB)
                  .addGap(18, 18, 18)
                  .addComponent(mainPowerHeaterRB)))
            .addContainerGap())
      );
      // Four baseline-aligned rows (state and period, main power, load trip, load power) sit
      // beside the title box, with the power and temperature fields in a fifth row underneath.
      jPanel2Layout.setVerticalGroup(
         jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(jPanel2Layout.createSequentialGroup()
            .addGap(10, 10, 10)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addGroup(jPanel2Layout.createSequentialGroup()
                  .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(stateLabel)
                     .addComponent(periodLabel, -2, 25, -2)
                     .addComponent(periodTextField, -2, -1, -2)
                     .addComponent(periodUnitsLabel)
                     .addComponent(stateStatus, -2, 17, -2))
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
                  .addComponent(jPanel3, -2, -1, -2)
                  .addGap(6, 6, 6)))
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(powerTextField, -2, -1, -2)
               .addComponent(powerUnitsLabel)
               .addComponent(tempTextField, -2, -1, -2)
               .addComponent(tempUnitsLabel))
            .addGap(8, 8, 8))
      );
      // </editor-fold>

      // <editor-fold defaultstate="collapsed" desc="this">
      GroupLayout layout = new GroupLayout(this);
      setLayout(layout);
      // Centres jPanel2 horizontally by placing stretchable container gaps on both sides.
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap(-1, Short.MAX_VALUE)
            .addComponent(jPanel2, -2, -1, -2)
            .addContainerGap(-1, Short.MAX_VALUE))
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addGap(5, 5, 5)
            .addComponent(jPanel2, -1, -1, -2)
            .addGap(5, 5, 5))
      );
      // </editor-fold>

   }// </editor-fold>//GEN-END:initComponents

   private void periodTextFieldActionPerformed(ActionEvent evt)//GEN-FIRST:event_periodTextFieldActionPerformed
   {//GEN-HEADEREND:event_periodTextFieldActionPerformed
      // The field holds seconds. A null from action() means no usable value, and nothing is sent.
      final Double value = (Double)this.periodTFX.action();
      if (value != null) {
         // Converts seconds to whole milliseconds, truncating toward zero; for example, 2.5
         // becomes 2500 and 0.0015 becomes 1.
         this.gui.sendCommand(this.subsys, null, "setTickMillis", new Object[] {Integer.valueOf((int)(1000.0*value))});
      }
   }//GEN-LAST:event_periodTextFieldActionPerformed

   private void powerTextFieldActionPerformed(ActionEvent evt)//GEN-FIRST:event_powerTextFieldActionPerformed
   {//GEN-HEADEREND:event_powerTextFieldActionPerformed
      // Sends the entered heater power (watts) unchanged as a Double.
      final Double value = (Double)this.powerTFX.action();
      if (value != null) {
         this.gui.sendCommand(this.subsys, null, "setLoadPower", new Object[] {value});
      }
   }//GEN-LAST:event_powerTextFieldActionPerformed

   private void mainPowerOffRBActionPerformed(ActionEvent evt)//GEN-FIRST:event_mainPowerOffRBActionPerformed
   {//GEN-HEADEREND:event_mainPowerOffRBActionPerformed
      // Main power codes: 0 is off, 1 is full and -1 is heater, matching the Full and Heater
      // buttons below.
      setMainPowerState(0);
   }//GEN-LAST:event_mainPowerOffRBActionPerformed

   private void loadTripDisableRBActionPerformed(ActionEvent evt)//GEN-FIRST:event_loadTripDisableRBActionPerformed
   {//GEN-HEADEREND:event_loadTripDisableRBActionPerformed
      // Load trip codes: 0 disables the trip and 1 enables it.
      setLoadTripState(0);
   }//GEN-LAST:event_loadTripDisableRBActionPerformed

   private void mainPowerFullRBActionPerformed(ActionEvent evt)//GEN-FIRST:event_mainPowerFullRBActionPerformed
   {//GEN-HEADEREND:event_mainPowerFullRBActionPerformed
      setMainPowerState(1);
   }//GEN-LAST:event_mainPowerFullRBActionPerformed

   private void loadTripEnableRBActionPerformed(ActionEvent evt)//GEN-FIRST:event_loadTripEnableRBActionPerformed
   {//GEN-HEADEREND:event_loadTripEnableRBActionPerformed
      setLoadTripState(1);
  }//GEN-LAST:event_loadTripEnableRBActionPerformed

   private void loadPowerManualRBActionPerformed(ActionEvent evt)//GEN-FIRST:event_loadPowerManualRBActionPerformed
   {//GEN-HEADEREND:event_loadPowerManualRBActionPerformed
      // Load power codes: 1 is manual, 0 is off and -1 is auto.
      setLoadPowerState(1);
   }//GEN-LAST:event_loadPowerManualRBActionPerformed

   private void loadPowerOffRBActionPerformed(ActionEvent evt)//GEN-FIRST:event_loadPowerOffRBActionPerformed
   {//GEN-HEADEREND:event_loadPowerOffRBActionPerformed
      setLoadPowerState(0);
   }//GEN-LAST:event_loadPowerOffRBActionPerformed

   private void loadPowerAutoRBActionPerformed(ActionEvent evt)//GEN-FIRST:event_loadPowerAutoRBActionPerformed
   {//GEN-HEADEREND:event_loadPowerAutoRBActionPerformed
      setLoadPowerState(-1);
   }//GEN-LAST:event_loadPowerAutoRBActionPerformed

   private void tempTextFieldActionPerformed(ActionEvent evt)//GEN-FIRST:event_tempTextFieldActionPerformed
   {//GEN-HEADEREND:event_tempTextFieldActionPerformed
      // Sends the entered load temperature (°C) as a Double, or nothing when action() returns
      // null.
      final Double value = (Double)this.tempTFX.action();
      if (value != null) {
         this.gui.sendCommand(this.subsys, null, "setLoadTemp", new Object[] {value});
      }
   }//GEN-LAST:event_tempTextFieldActionPerformed

  private void mainPowerHeaterRBActionPerformed(ActionEvent evt)//GEN-FIRST:event_mainPowerHeaterRBActionPerformed
  {//GEN-HEADEREND:event_mainPowerHeaterRBActionPerformed
     setMainPowerState(-1);
  }//GEN-LAST:event_mainPowerHeaterRBActionPerformed

   private void periodTextFieldKeyTyped(KeyEvent evt)//GEN-FIRST:event_periodTextFieldKeyTyped
   {//GEN-HEADEREND:event_periodTextFieldKeyTyped
      // Hands only the typed character to TextFieldX; the event itself is not consumed here.
      this.periodTFX.keyTyped(evt.getKeyChar());
   }//GEN-LAST:event_periodTextFieldKeyTyped

   private void periodTextFieldFocusLost(FocusEvent evt)//GEN-FIRST:event_periodTextFieldFocusLost
   {//GEN-HEADEREND:event_periodTextFieldFocusLost
      // Passes focus loss on to TextFieldX, which decides what to do with an edit that was never
      // confirmed with Enter.
      this.periodTFX.focusLost();
   }//GEN-LAST:event_periodTextFieldFocusLost

   private void powerTextFieldKeyTyped(KeyEvent evt)//GEN-FIRST:event_powerTextFieldKeyTyped
   {//GEN-HEADEREND:event_powerTextFieldKeyTyped
      this.powerTFX.keyTyped(evt.getKeyChar());
   }//GEN-LAST:event_powerTextFieldKeyTyped

   private void powerTextFieldFocusLost(FocusEvent evt)//GEN-FIRST:event_powerTextFieldFocusLost
   {//GEN-HEADEREND:event_powerTextFieldFocusLost
      this.powerTFX.focusLost();
   }//GEN-LAST:event_powerTextFieldFocusLost

   private void tempTextFieldKeyTyped(KeyEvent evt)//GEN-FIRST:event_tempTextFieldKeyTyped
   {//GEN-HEADEREND:event_tempTextFieldKeyTyped
      this.tempTFX.keyTyped(evt.getKeyChar());
   }//GEN-LAST:event_tempTextFieldKeyTyped

   private void tempTextFieldFocusLost(FocusEvent evt)//GEN-FIRST:event_tempTextFieldFocusLost
   {//GEN-HEADEREND:event_tempTextFieldFocusLost
      this.tempTFX.focusLost();
   }//GEN-LAST:event_tempTextFieldFocusLost

    @Override
    public void setSubsystem(final String name)
    {
       // Must be called before any command is sent.
       this.subsys = name;
    }

    @Override
    public void updateControlPanel(final RefrigState rs)
    {
       // The UpdateRefrigStatus constructor, and so its cast to RefrigState0, runs on the caller's
       // thread; only the widget updates are deferred to the event thread.
       SwingUtilities.invokeLater(new UpdateRefrigStatus(rs));
    }

    @Override
    public void disableSystem()
    {
       // Deferred to the event thread like status updates, so a disable queued after an update
       // takes effect after it.
       SwingUtilities.invokeLater(new DisableSystem());
    }

   private void setMainPowerState(final int value)
   {
      // All three main power buttons are disabled before the command goes out. They stay disabled
      // until an UpdateRefrigStatus run re-enables them from the reported state, and if no update
      // arrives they remain grey.
      this.mainPowerOffRB.setEnabled(false);
      this.mainPowerFullRB.setEnabled(false);
      this.mainPowerHeaterRB.setEnabled(false);
      this.gui.sendCommand(this.subsys, null, "setMainPowerEnable", new Object[] {Integer.valueOf(value)});
   }

   private void setLoadTripState(final int value)
   {
      // Same lock-until-update pattern as setMainPowerState, for the two load trip buttons.
      this.loadTripDisableRB.setEnabled(false);
      this.loadTripEnableRB.setEnabled(false);
      this.gui.sendCommand(this.subsys, null, "setLoadTripEnable", new Object[] {Integer.valueOf(value)});
   }

   private void setLoadPowerState(final int value)
   {
      // Same lock-until-update pattern, for the three load power buttons.
      this.loadPowerOffRB.setEnabled(false);
      this.loadPowerManualRB.setEnabled(false);
      this.loadPowerAutoRB.setEnabled(false);
      this.gui.sendCommand(this.subsys, null, "setLoadPowerEnable", new Object[] {Integer.valueOf(value)});
   }


      /**
       * Applies one RefrigState snapshot to every widget; it is meant to run on the event thread,
       * apart from the direct call in the constructor.
       */
      class UpdateRefrigStatus implements Runnable
      {
         private final RefrigState0 rs;

         UpdateRefrigStatus(final RefrigState rs)
         {
            // Any RefrigState that is not a RefrigState0 throws ClassCastException here, at
            // construction.
            this.rs = (RefrigState0)rs;
         }

         @Override
         public void run()
         {
            // Runs only on the first update after a disable: it marks the system RUNNING and
            // re-enables the three status labels. The buttons and fields are handled below on
            // every update.
            if (!enabled) {
               stateStatus.setText("RUNNING");
               stateStatus.setForeground(GREEN);
               mainPowerStatus.setEnabled(true);
               loadTripStatus.setEnabled(true);
               loadPowerStatus.setEnabled(true);
               enabled = true;
            }

            // Bit 0x01 is main power on, 0x02 is main power tripped, 0x04 is load power on, 0x08
            // is load trip enabled, 0x10 is automatic load control and 0x20 is heater mode.
            final int st = this.rs.getSystemState();

            // System state bits: main power on, main power tripped, heater mode
            boolean on = (st&1) != 0;
            boolean tr = (st&2) != 0;
            final boolean heat = (st&0x20) != 0;
            // For example, st = 0x21 gives HEATER in green, st = 0x01 gives FULL and st = 0x02
            // gives TRIPPED in red. The on bit takes precedence over the trip bit.
            mainPowerStatus.setText(on ? (heat ? "HEATER" : "FULL") : tr ? "TRIPPED" : "OFF");
            mainPowerStatus.setForeground(on ? GREEN : tr ? RED : Color.black);
            // The button matching the reported state is selected, so the radio buttons always
            // mirror the device rather than the last click.
            JRadioButton selButton = on ? (heat ? mainPowerHeaterRB : mainPowerFullRB) : mainPowerOffRB;
            selButton.setSelected(true);
            // Only non-selected buttons are enabled, and Full and Heater also need no trip. With
            // st = 0x21 Off and Full are enabled. With st = 0x02 Off is selected and all three
            // buttons are disabled.
            mainPowerOffRB.setEnabled(selButton!=mainPowerOffRB);
            mainPowerFullRB.setEnabled(selButton!=mainPowerFullRB && !tr);
            mainPowerHeaterRB.setEnabled(selButton!=mainPowerHeaterRB && !tr);

            // Heat load trip enable bit
            on = (st&8) != 0;
            // Enabled shows green and Disabled black; the selected button is disabled so that only
            // the other choice can be clicked.
            loadTripStatus.setText(on ? "ENABLED" : "DISABLED");
            loadTripStatus.setForeground(on ? GREEN : Color.black);
            selButton = on ? loadTripEnableRB : loadTripDisableRB;
            selButton.setSelected(true);
            loadTripDisableRB.setEnabled(selButton!=loadTripDisableRB);
            loadTripEnableRB.setEnabled(selButton!=loadTripEnableRB);

            // Heat load power on and automatic control bits
            on = (st&4) != 0;
            final boolean auto = (st&0x10) != 0;
            // The on bit is checked first: st = 0x14 shows AUTO in red, st = 0x04 shows MANUAL in
            // green, and st = 0x10 shows OFF, because auto is ignored when power is off.
            loadPowerStatus.setText(!on ? "OFF" : auto ? "AUTO" : "MANUAL");
            loadPowerStatus.setForeground(!on ? Color.black : auto ? RED : GREEN);
            selButton = !on ? loadPowerOffRB : auto ? loadPowerAutoRB : loadPowerManualRB;
            selButton.setSelected(true);
            // Exactly one of the three load power buttons is disabled: the one matching the
            // reported state.
            loadPowerOffRB.setEnabled(selButton!=loadPowerOffRB);
            loadPowerManualRB.setEnabled(selButton!=loadPowerManualRB);
            loadPowerAutoRB.setEnabled(selButton!=loadPowerAutoRB);

            // The tick period arrives in milliseconds and is shown in seconds, so 2500 displays as
            // 2.5.
            periodTFX.update(this.rs.getTickMillis()/1000.0, true);
            powerTFX.update(this.rs.getLoadPower(), true);
            tempTFX.update(this.rs.getLoadTemp(), true);
         }
      }

   /**
    * Greys the whole control area and marks the DAQ state STOPPED in red; it leaves button
    * selections and field contents as they were.
    */
   class DisableSystem implements Runnable
   {
      @Override
      public void run()
      {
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

         // Each TextFieldX greys its own field; the next UpdateRefrigStatus refreshes them.
         periodTFX.disable();
         powerTFX.disable();
         tempTFX.disable();

         // Cleared so that the next status update re-runs the RUNNING restore block.
         enabled = false;
      }
   }

   // Variables declaration - do not modify//GEN-BEGIN:variables
   private ButtonGroup loadPowerBG;
   private JRadioButton loadPowerAutoRB;
   private JLabel loadPowerLabel;
   private JRadioButton loadPowerManualRB;
   private JRadioButton loadPowerOffRB;
   private JLabel loadPowerStatus;
   private ButtonGroup loadTripBG;
   private JRadioButton loadTripDisableRB;
   private JRadioButton loadTripEnableRB;
   private JLabel loadTripLabel;
   private JLabel loadTripStatus;
   /**
    * The three main power buttons share this group; their selection is driven by
    * UpdateRefrigStatus from bits 0x01 and 0x20 of the system state.
    */
   private ButtonGroup mainPowerBG;
   private JRadioButton mainPowerFullRB;
   private JRadioButton mainPowerHeaterRB;
   private JLabel mainPowerLabel;
   private JRadioButton mainPowerOffRB;
   private JLabel mainPowerStatus;
   private JLabel stateLabel;
   private JLabel stateStatus;
   private JPanel jPanel1;
   private JPanel jPanel2;
   private JPanel jPanel3;
   private JLabel jLabel1;
   private JLabel jLabel2;
   private JLabel jLabel3;
   private JLabel periodLabel;
   private JTextField periodTextField;
   private JLabel periodUnitsLabel;
   private JTextField tempTextField;
   private JLabel tempUnitsLabel;
   private JTextField powerTextField;
   private JLabel powerUnitsLabel;

      // End of variables declaration//GEN-END:variables

    private static final long serialVersionUID = 1L;
}
