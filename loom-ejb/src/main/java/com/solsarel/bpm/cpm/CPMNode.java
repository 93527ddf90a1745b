/*
 * Contract for one activity in a critical-path schedule: a duration, links to arriving and leaving
 * nodes, a completed state, and the four schedule values FAZ, SAZ, FEZ and SEZ, each held both as
 * an int number and as a Calendar. It also carries a puffer with the time it last changed, a
 * critical flag and a desired start flag and time.
 */
package com.solsarel.bpm.cpm;

import java.util.Calendar;
import java.util.List;

public interface CPMNode {
    public CPMProcess getProcess();

    public String getName();

    public int getDuration();

    public void setDuration(int val);

    public boolean isCompleted();

    public Calendar getCalFAZ();

    public Calendar getCalSAZ();

    public Calendar getCalFEZ();

    public Calendar getCalSEZ();

    public void setCalFAZ(Calendar val);

    public void setCalSAZ(Calendar val);

    public void setCalFEZ(Calendar val);

    public void setCalSEZ(Calendar val);

    public int getNumFAZ();

    public int getNumSAZ();

    public int getNumFEZ();

    public int getNumSEZ();

    public void setNumFAZ(int val);

    public void setNumSAZ(int val);

    public void setNumFEZ(int val);

    public void setNumSEZ(int val);

    public int getPuffer();

    public void setPuffer(int val);

    public Calendar getPufferChangeTimeStamp();

    public void setPufferChangeTimeStamp(Calendar val);

    public boolean isCritical();

    public void setCritical(boolean val);

    public List<CPMNode> getArrivingNodes();

    public List<CPMNode> getLeavingNodes();

    public Boolean isDesiredStart();

    public void setDesiredStart(Boolean val);

    public Calendar getDesiredStartTime();

    public void setDesiredStartTime(Calendar val);

}
