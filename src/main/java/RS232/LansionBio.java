package RS232;

import log.AddToDisplay;

/**
 * LansionBio: the LANSIONBIO profile of Humastar600, which decides the reply to each frame with
 * ai_model/predict_lansionbio_astm.py (ACK when the script is absent).
 */
public class LansionBio extends Humastar600 {

    @Override
    public void run() {
        AddToDisplay.Display("LansionBio handler started...", 1);
        setTestIDs(getMachineId());
        if (openPortforDataASTM("LANSIONBIO")) {
            AddToDisplay.Display("LansionBio: Connected successfully on " + getCOMPORT(), 0);
        } else {
            AddToDisplay.Display("LansionBio: Connection failed on " + getCOMPORT(), 3);
        }
    }
}
