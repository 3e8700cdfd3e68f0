/*
 * Polls a FireBaseSender's command status on a timer. Status 0 shows a failure toast, detaches the
 * status listener and writes 3 back. Status 1 only detaches the listener. Status 2 counts another
 * pass and schedules a new check 15 seconds later.
 */
package com.melbevel.utils;

import java.util.Timer;
import java.util.TimerTask;

class reschedule extends TimerTask {
    FireBaseSender fb;

    reschedule(FireBaseSender fb){
        this.fb=fb;
    }


    @Override
    public void run() {
        ScreenConf gvd = ((ScreenConf) fb.home.getApplication());

        switch (((int) fb.getStatus())){
            case 0:
                gvd.showToast(fb.home,"Falha ao enviar comando");
                fb.readCommandStatus.removeEventListener(fb.statusListener);
                fb.readCommandStatus.setValue(3);
                break;
            case 1:
                fb.readCommandStatus.removeEventListener(fb.statusListener);
                break;
            case 2:
                fb.contagem++;
                // Each status-2 pass schedules a new task, so checks repeat every 15 s while the
                // status stays 2. The warning fires only when the count equals exactly 3.
                if(fb.contagem==3){
                    gvd.showToast(fb.home,"Parece que algum erro ocorreu enquanto o comando estava sendo processado");
                    fb.readCommandStatus.removeEventListener(fb.statusListener);
                }
                new Timer().schedule(new reschedule(fb),15 * 1000);
                break;
        }
    }
}
