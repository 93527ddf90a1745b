package com.solsarel.bpm.actionhandler;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Führt die Grundrechenarten durch, zusätzlich gibt es noch die Möglichkeit
 * "mod" oder "potenz" zuberechnen. Dazu gibt es weitere Eigenschaften, um die
 * Ergebnise, Nachkommerstellen oder indexgenrierte Variablen zu steuern.
 * 
 * Will man statt einer Operation zwei Operationen durchführen lasse, muss man
 * <b>operator1</b> und <b>operator2</b> benutzen
 * 
 * 
 * operator1:<br>
 * Operation, die auf den zwei Variablen ausgeführt wird <br>
 * 
 * <br>
 * operator2:<br>
 * Operations, welche mit den einzelnen Teilergebnisse ausgeführt wird.<br>
 * wenn nur <b>operator1</b> verwendet wird, dann bleibt <b>operrator2</b> lehr<br>
 * <br>
 * 
 * <br>
 * variable1:<br>
 * name 1 Variable<br>
 * Muss gesetzt werden<br>
 * 
 * <br>
 * variable2:<br>
 * name 2 Variable<br>
 * Muss gesetzt werden
 * 
 * Wenn sich ein Binnenarray auf ein oder beiden variablen (1) oder (2) befindet
 * mit skalarer Zuweisung, werden die einzelnen Werte miteinander verrechnet.
 * Bsp. varible1 = DL Kosten, variable2 = DL_Fahrkosten und result=
 * DL_Gesambetrag:<br>
 * DL_Kosten[] = [99,2] und DL_Fahrtkosten[] = [11,5] => DL_Gesambetrag[] =
 * [110,7]<br>
 * Der index ist beliebig. Wichtig ist, dass die Vektoren von DL_Kosten und
 * DL_Fahrtkosten gleich sind, sprich so viele Elemente besitzen
 * 
 * <br>
 * index:<br>
 * Legt fest, ob die Zahlen matematische verrechnet (false als Standard), oder
 * ob es ein Binärarry ist ( true) <br>
 * Wenn true, müssen die Werte fortlaufend indiziert seisn. [0], [1], [2], [3] ,
 * [4] ...<br>
 * Wenn folgende Indizes fehlen, wie u.B.: [0] [1] [2] ,[16] wird nur [0] [1]
 * und [2] mit einbezogen<br>
 * 
 * 
 * <br>
 * result:<br>
 * Variable, in welches das Ergebnis dann gespeichert weird. <br>
 * Wird index=true übergeben und multiResult=true, wird an den Bezeichner der
 * Index in der variable gespeichert
 * 
 * 
 * <br>
 * round:<br>
 * Legt die Anzahl der Nachkommerstellen fest. Wird dies leer gelassen, wird alle
 * Stellen das Ergebniss angezeigt. Wird von 0, 1, 2, 3 ....<br>
 * 
 * 
 * <br>
 * multiResult:<br>
 * Legt fest, ob die Variable index=true, wenn wie u.B. bei Reisekosten alle
 * Indize in die ProzessVariablke gespeichert werden, sprich denselben bezeichner
 * bekommen (standard= false). Wenn false, wird nur das Gesamtergebniss in
 * ProzessVariable gespeichert
 * 
 */

public class ExtendedCalculationHandler implements ActionHandler {

	private static final long serialVersionUID = -3129104319729864274L;

	private String variable1;
	private String variable2;
	private boolean index;

	private String operator1;
	private String operator2;

	private String result;
	private boolean multiResult;

	private String round;

	private boolean formatResult = true; // For output format numbers like
											// 1000.00 will be 1.000,00

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		Map<String, Object> variables = executionContext.getContextInstance()
				.getVariables();
		Set<String> keySet = variables.keySet();

		ArrayList<Double> res = new ArrayList<Double>();

		NumberFormat nf = NumberFormat.getInstance();
		// Matches the grouping sign nf puts before each group of three digits, so that a result
		// formatted below, such as "1,000.5" or "1.000,5", can be read back as input.
		String grouping = Pattern.quote(String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator())) + "(?=\\d{3}(?!\\d))";

		// A blank round means no practical limit on fraction digits, so the formatted result keeps
		// every digit the double carries.
		if (round != null && !round.equals(""))
			nf.setMaximumFractionDigits(Integer.valueOf(round));
		else
			nf.setMaximumFractionDigits(9999999);

		if (index == true) {

			int count = 0;

			// Pairs are read from index 0 upwards and stop at the first index missing in either
			// variable, so with [0] [1] [2] [16] only 0 to 2 are used.
			while (keySet.contains(variable1 + "[" + count + "]")
					&& keySet.contains(variable2 + "[" + count + "]")) {
				String var1 = (String) variables.get(variable1 + "[" + count
						+ "]");
				String var2 = (String) variables.get(variable2 + "[" + count
						+ "]");

				Double ress = null;
				// A pair where either value is an empty string counts as 0.0 instead of being
				// parsed.
				if (!var1.equals("") && !var2.equals("")) {

					// Grouping signs are dropped and commas become dots before parsing, so "99,2" is
					// read as 99.2 and a formatted result such as "1.000,5" as 1000.5.
					ress = getResult(Double.valueOf(var1.replaceAll(grouping, "").replaceAll("\\,",
							".")), Double.valueOf(var2.replaceAll(grouping, "").replaceAll("\\,", ".")),
							operator1);
				} else
					ress = 0.0;
				
				res.add(ress);
				count++;
			}

		} else {
			String var1 = (String) variables.get(variable1);
			String var2 = (String) variables.get(variable2);

			Double ress = null;
			// Without index the two variables must exist as strings; the empty check only covers
			// empty text.
			if (!var1.equals("") && !var2.equals("")) {
				ress = getResult(
						Double.valueOf(var1.replaceAll(grouping, "").replaceAll("\\,", ".")),
						Double.valueOf(var2.replaceAll(grouping, "").replaceAll("\\,", ".")), operator1);
			} else
				ress = 0.0;
			
			res.add(ress);

		}

		// Variable in result[i] abspeichern
		if (multiResult == true) {

			// Each pair result is stored as result[i], with the same index as its inputs.
			for (int i = 0; i < res.size(); i++) {
				String tmpResult = null;
				if (formatResult)
					tmpResult = nf.format(res.get(i));
				else if (round != null && !round.equals(""))
					tmpResult = String.format("%." + round + "f", res.get(i));
				else
					tmpResult = res.get(i).toString();

				executionContext.setVariable(result + "[" + i + "]",
						tmpResult);

			}
		}

		// With no operator2 the partial results are combined with operator1, for example [110.0,
		// 7.0] with "+" totals 117.0.
		if (operator2 == null || operator2.equals(""))
			operator2 = operator1;

		// res is empty only when index is true and no index 0 pair exists; then result is not
		// written.
		if (res.size() > 0) {
			Double finalResult = res.get(0);

			for (int i = 1; i < res.size(); i++) {
				finalResult = getResult(finalResult, res.get(i), operator2);
			}
			
			String tmpResult = null;			
			// With formatResult the default locale's grouping and decimal signs are used, for
			// example 1000.0 can become "1.000" in a German locale.
			if (formatResult)
				tmpResult = nf.format(finalResult);
			else if (round != null && !round.equals(""))
				tmpResult = String.format("%." + round + "f", finalResult);
			else
				tmpResult = finalResult.toString();

			executionContext.setVariable(result, tmpResult);
			
		}

	}

	// Hilfsmethode
	public Double getResult(Double one, Double two, String op) {
		// An unknown operator yields 0.0 rather than an error.
		Double result = 0.0;

		if (op.equals("+"))
			result = one + two;
		else if (op.equals("-"))
			result = one - two;
		else if (op.equals("*"))
			result = one * two;
		else if (op.equals("/"))
			result = one / two;
		else if (op.equals("mod"))
			result = one % two;
		else if (op.equals("potenz"))
			result = Math.pow(one, two);

		return result;
	}

}
