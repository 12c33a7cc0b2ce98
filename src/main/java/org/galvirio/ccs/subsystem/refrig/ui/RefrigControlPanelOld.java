/*
 * A Swing panel that shows a refrigeration system's state and lets the user switch main power and
 * load trip, change the update period and save limits, passing each request to the
 * RefrigGUISubsystem it was given. Status arrives as a RefrigState through updateControlPanel,
 * which queues an UpdateRefrigStatus on the event thread to decode the state bits, relabel the
 * buttons and enable the controls. disableSystem queues a DisableSystem, which marks the system
 * STOPPED and disables every control. Each control handler sends one request and disables its own
 * control, so the next status update is what re-enables it.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.refrig.data.RefrigState;

public class RefrigControlPanelOld extends javax.swing.JPanel {

   /**
    * Bold font given to the three status labels in the constructor, since initComponents leaves
    * them in the default font.
    */
   static final Font f = new Font("Tahoma",Font.BOLD,12);
   /**
    * Darker red and green than the Color constants, used for STOPPED and for RUNNING or ON text.
    */
   static final Color myRed = new Color(150,0,0);
   static final Color myGreen = new Color(0,150,0);
   RefrigGUISubsystem refrigGui;
   /**
    * Last period shown to the user, in seconds; periodTextFieldActionPerformed puts it back when
    * the typed text does not parse, and each status update replaces it.
    */
   double currentPeriod = 5;

   /** Creates new form RefrigControlPanelOld */
   public RefrigControlPanelOld(RefrigGUISubsystem refrigGui) {
      // Set before initComponents so the handlers wired there always have a target.
      this.refrigGui = refrigGui;
      initComponents();
      mainPowerStatus.setFont(f);
      loadPowerStatus.setFont(f);
      loadTripStatus.setFont(f);

      (new UpdateRefrigStatus(new RefrigState(0,0,0,0))).run();
      (new DisableSystem()).run();
   }

   /** This method is called from within the constructor to
    * initialize the form.
    */
   @SuppressWarnings("unchecked")
    private void initComponents() {
        stateLabel = new javax.swing.JLabel();
        stateStatus = new javax.swing.JLabel();
        mainPowerLabel = new javax.swing.JLabel();
        mainPowerStatus = new javax.swing.JLabel();
        powerButton = new javax.swing.JButton();
        loadTripLabel = new javax.swing.JLabel();
        loadTripStatus = new javax.swing.JLabel();
        loadTripButton = new javax.swing.JButton();
        loadPowerLabel = new javax.swing.JLabel();
        loadPowerStatus = new javax.swing.JLabel();
        periodLabel = new javax.swing.JLabel();
        periodTextField = new javax.swing.JTextField();
        periodUnitsLabel = new javax.swing.JLabel();
        limitsButton = new javax.swing.JButton();

        stateLabel.setText("System State:");
        stateLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);

        stateStatus.setText("....");

        mainPowerLabel.setFont(new java.awt.Font("Tahoma", 1, 12));
        mainPowerLabel.setText("Main Power:");

        mainPowerStatus.setText("....");

        powerButton.setText(".....");
        // Stays disabled until a status update has set its label and action command; its
        // placeholder text is never sent.
        powerButton.setEnabled(false);
        powerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                powerButtonActionPerformed(evt);
            }
        });

        loadTripLabel.setFont(new java.awt.Font("Tahoma", 1, 12));
        loadTripLabel.setText("Load Trip:");

        loadTripStatus.setText("....");

        loadTripButton.setText(".....");
        loadTripButton.setEnabled(false);
        loadTripButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadTripButtonActionPerformed(evt);
            }
        });

        loadPowerLabel.setText("Load Power:");

        loadPowerStatus.setText("....");

        periodLabel.setText("Update Period:");

        periodTextField.setText("...");
        periodTextField.setMinimumSize(new java.awt.Dimension(50, 19));
        periodTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                periodTextFieldActionPerformed(evt);
            }
        });

        periodUnitsLabel.setText("sec");

        limitsButton.setText("Save Limits");
        limitsButton.setEnabled(false);
        limitsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                limitsButtonActionPerformed(evt);
            }
        });

        // Horizontally there are three columns: right-aligned row labels, left-aligned status
        // labels, and the two action buttons 46 pixels to the right of the statuses. The period
        // field, its units and the limits button share one row.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(27, 27, 27)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(stateLabel)
                    .addComponent(mainPowerLabel)
                    .addComponent(loadTripLabel)
                    .addComponent(loadPowerLabel)
                    .addComponent(periodLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(mainPowerStatus)
                            .addComponent(loadTripStatus))
                        .addGap(46, 46, 46)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(powerButton)
                            .addComponent(loadTripButton)))
                    .addComponent(loadPowerStatus)
                    .addComponent(stateStatus)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(periodTextField, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(4, 4, 4)
                        .addComponent(periodUnitsLabel)
                        .addGap(135, 135, 135)
                        .addComponent(limitsButton)))
                .addContainerGap(42, Short.MAX_VALUE))
        );

        // Makes the power and load-trip buttons equal in width, so changing "Turn ON" to "Turn
        // OFF" does not move one against the other.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {loadTripButton, powerButton});

        // Vertically, each row aligns its label, status and button on the text baseline, in the
        // order state, main power, load trip, load power, period.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(stateStatus)
                    .addComponent(stateLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(mainPowerLabel)
                    .addComponent(mainPowerStatus)
                    .addComponent(powerButton))
                .addGap(2, 2, 2)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(loadTripLabel)
                    .addComponent(loadTripButton)
                    .addComponent(loadTripStatus))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(loadPowerLabel)
                    .addComponent(loadPowerStatus))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(limitsButton)
                    .addComponent(periodLabel)
                    .addComponent(periodTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(periodUnitsLabel))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

    private void powerButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_powerButtonActionPerformed
       // The action command is the target state set by UpdateRefrigStatus, not the button text. If
       // power is on, the command is "OFF" and false is sent.
       refrigGui.setMainPowerStatus(evt.getActionCommand().equals("ON"));
       // Disabled so it cannot be clicked twice; the next status update turns it back on with the
       // new state's label.
       powerButton.setEnabled(false);
    }//GEN-LAST:event_powerButtonActionPerformed

    private void loadTripButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadTripButtonActionPerformed
       refrigGui.setLoadTripStatus(evt.getActionCommand().equals("ON"));
       loadTripButton.setEnabled(false);
    }//GEN-LAST:event_loadTripButtonActionPerformed

private void periodTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_periodTextFieldActionPerformed
   try {
      // The text is read as seconds. Text that does not parse as a double throws
      // NumberFormatException and lands in the catch.
      double d = Double.valueOf(periodTextField.getText());
      // Seconds become milliseconds, with the fraction cut off by the int cast: "2.5" sends 2500,
      // and "0.0015" sends 1.
      refrigGui.setTickMillis((int)(1000*d));
      // The field stays disabled until the next status update, which enables it again and shows
      // the period the subsystem now reports.
      periodTextField.setEnabled(false);
   } catch (NumberFormatException nfe) {
      // Invalid input is replaced by the last reported period, for example 5.0, and the field
      // stays enabled for another try.
      periodTextField.setText(String.valueOf(currentPeriod));
   }
}//GEN-LAST:event_periodTextFieldActionPerformed

private void limitsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_limitsButtonActionPerformed
   refrigGui.saveConfiguration();
   // Re-enabled only when a later update reports a nonzero low or high limit change.
   limitsButton.setEnabled(false);
}//GEN-LAST:event_limitsButtonActionPerformed


    public void updateControlPanel(RefrigState s)
    {
       // Swing components may only be changed on the event dispatch thread, so the work is queued
       // there. This lets callers on any thread use this method, and updates are applied in the
       // order they were queued.
       SwingUtilities.invokeLater(new UpdateRefrigStatus(s));
    }
    public void disableSystem()
    {
       // Queued like updateControlPanel, so a disable and an update run in the order they were
       // called.
       SwingUtilities.invokeLater(new DisableSystem());
    }

    /**
     * Shows, as the state's tool tip, the time of the last update. May be called from any thread.
     */
    public void updateTime()
    {
       // The time is taken on the calling thread when the call is made, not when the tool tip is
       // set. A new SimpleDateFormat is made on each call because instances of that class must not
       // be shared between threads.
       String time = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date());
       SwingUtilities.invokeLater(() -> stateStatus.setToolTipText("Last update " + time));
    }

   /**
    * @return the limitsButton
    */
   JButton getLimitsButton() {
      return limitsButton;
   }

   /**
    * Copies one RefrigState into every status label and control. It must run on the event thread,
    * except for the direct call in the constructor.
    */
   class UpdateRefrigStatus implements Runnable {
      RefrigState s;

      UpdateRefrigStatus(RefrigState s) {
         this.s = s;
      }

      public void run() {
         // The main power, load power and load trip flags are bits 16, 17 and 18 of this value.
         // For example, 0x50000 sets bits 16 and 18, so main power is ON, load trip is ON and load
         // power is OFF.
         int state = s.getSystemState();

	 // Every update shows RUNNING; only DisableSystem shows STOPPED.
	 stateStatus.setText("RUNNING");
         stateStatus.setForeground(myGreen);

	 // Main power state bit
	 boolean on = (state & (1<<16)) != 0;
         mainPowerStatus.setText(on?"ON":"OFF");
         mainPowerStatus.setForeground(on?myGreen:Color.black);
         powerButton.setEnabled(true);
         powerButton.setText("Turn "+(on?"OFF":"ON"));
         // The command names the state a click should request, the opposite of the current one,
         // and powerButtonActionPerformed sends exactly that.
         powerButton.setActionCommand(on?"OFF":"ON");

	 // Load trip state bit
	 on = (state & (1<<18)) != 0;
	 loadTripStatus.setText(on?"ON":"OFF");
	 loadTripStatus.setForeground(on?myGreen:Color.black);
	 loadTripButton.setEnabled(true);
         loadTripButton.setText("Turn "+(on?"OFF":"ON"));
         // Follows the same pattern as the power button: the command is the opposite of the
         // current load-trip state.
         loadTripButton.setActionCommand(on?"OFF":"ON");

         // Load power state bit
         on = (state & (1<<17)) != 0;
         // Load power is shown but has no button, so it cannot be switched from this panel.
         loadPowerStatus.setText(on?"ON":"OFF");
         loadPowerStatus.setForeground(on?myGreen:Color.black);

         periodTextField.setEnabled(true);
         // The milliseconds in the state become seconds for display: 5000 shows as 5.0. This also
         // becomes the fallback value for invalid input.
         currentPeriod = s.getTickMillis()/1000.0;
         periodTextField.setText(String.valueOf(currentPeriod));

         // OR-ing the two values gives nonzero when either one has any bit set, so a change to
         // either the low or the high limit enables saving.
         int change = (s.getLowLimitChange() | s.getHighLimitChange());
         limitsButton.setEnabled(change != 0);

         repaint();
      }
   }

   /**
    * Disables all four controls and marks the state STOPPED in red. The ON/OFF status labels and
    * the period text keep their last values.
    */
   class DisableSystem implements Runnable {
      public void run() {
	 stateStatus.setText("STOPPED");
         stateStatus.setForeground(myRed);

         powerButton.setEnabled(false);

	 loadTripButton.setEnabled(false);

         periodTextField.setEnabled(false);

         limitsButton.setEnabled(false);
      }
   }

   // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton limitsButton;
    private javax.swing.JLabel loadPowerLabel;
    private javax.swing.JLabel loadPowerStatus;
    private javax.swing.JButton loadTripButton;
    private javax.swing.JLabel loadTripLabel;
    private javax.swing.JLabel loadTripStatus;
    private javax.swing.JLabel mainPowerLabel;
    private javax.swing.JLabel mainPowerStatus;
    private javax.swing.JLabel periodLabel;
    private javax.swing.JTextField periodTextField;
    private javax.swing.JLabel periodUnitsLabel;
    private javax.swing.JButton powerButton;
    private javax.swing.JLabel stateLabel;
    private javax.swing.JLabel stateStatus;
    // End of variables declaration//GEN-END:variables
}
