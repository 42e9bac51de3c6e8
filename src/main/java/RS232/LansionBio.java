/*
 * Replaces Humastar600's run without calling it. This version displays its own start, loads the
 * test ids for the machine id, and opens the port in the LANSIONBIO ASTM mode. It then reports
 * success or failure together with the port name.
 */
package RS232;

import log.AddToDisplay;
import log.DisplayMessageType;

/**
 * LansionBio: the LANSIONBIO profile of Humastar600, which decides the reply to each frame with
 * ai_model/predict_lansionbio_astm.py (ACK when the script is absent).
 */
public class LansionBio extends Humastar600 {

    @Override
    public void run() {
        AddToDisplay.Display("LansionBio handler started...", DisplayMessageType.TITLE);
        setTestIDs(getMachineId());
        if (openPortforDataASTM("LANSIONBIO")) {
            AddToDisplay.Display("LansionBio: Connected successfully on " + getCOMPORT(), DisplayMessageType.INFORMATION);
        } else {
            AddToDisplay.Display("LansionBio: Connection failed on " + getCOMPORT(), DisplayMessageType.ERROR);
        }
    }
}
