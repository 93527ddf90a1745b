/*
 * Records named checkpoints with their timestamps in a TreeMap. log adds a final checkpoint and,
 * only when more than 500 ms have passed since construction, writes one info message with the
 * calling class, the start time, the total time and each checkpoint's time since the one before
 * it.
 */
package com.solsarel.util.miscs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerformanceLogger {

    Log timeLogger;

    TreeMap<String,Long> logs = new TreeMap<String,Long>();

    long startTimeInMs = System.currentTimeMillis();

    public PerformanceLogger() {
        timeLogger = LogFactory.getLog(getClass());
    }

    public void qLog(String log) {
        // Builds a zero-padded counter so that string order matches insertion order for the first
        // 99 entries; for example, with 0 entries, 0+101 gives "101", and substring(1) gives "01".
        String logCount = ""+(logs.size()+101);
        logCount = logCount.substring(1);
        logs.put(logCount+". "+log,System.currentTimeMillis());
    }
    
    public void log(String finalLogValue) {
        qLog(finalLogValue);
        long overallTime = System.currentTimeMillis() - startTimeInMs;
       
        if(overallTime > 500) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTimeInMs);
            
            StringBuffer sb = new StringBuffer();
            
            // getCallerClass names the class that called log.
            sb.append(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName());
            sb.append("\nstarted at "+new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(calendar.getTime()));
            sb.append(" overall time: "+overallTime+"ms");
            
            Iterator<Map.Entry<String,Long>> it = logs.entrySet().iterator();
            long lastEventTimeInMs = startTimeInMs;
            while(it.hasNext()) {
                Map.Entry<String,Long> tmp = it.next();
                // Each delta is measured from the previous checkpoint; for example, with a start
                // at 1000, "01" at 1200 and "02" at 1700, the lines show 200ms and 500ms.
                sb.append("\n"+tmp.getKey()+": "+(tmp.getValue()-lastEventTimeInMs)+"ms");
                lastEventTimeInMs = tmp.getValue();
            }
            timeLogger.info(sb.toString());
        }
    }

}
