/*
 * Turns a semicolon-delimited record into header values, per-test results, curve point lists and
 * matrix rows, then prints a summary. parseCSVData walks the token array and hands each recognized
 * keyword to a parse method. Each parse method consumes the values that follow and returns the
 * index where scanning resumes. isNewField marks where a value run ends. The maps are never
 * cleared, so a second parse adds to or overwrites what the first one stored. The public getters
 * read those maps afterwards.
 */
package RS232;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser para datos CSV con estructura específica
 */
public class CSVParser {
    /**
     * Insertion-ordered, so the display follows the order fields first appear. A repeated field
     * overwrites its value but keeps its first position.
     */
    private Map<String, String> headerInfo = new LinkedHashMap<>();
    private Map<String, TestResult> testResults = new LinkedHashMap<>();
    private Map<String, CurveData> curveData = new LinkedHashMap<>();
    /**
     * Stays null until a DYNAMIC_MATRIX token is seen. A later matrix replaces an earlier one.
     */
    private DynamicMatrixData dynamicMatrix = null;
    
    public void parseCSVData(String csvData) {
        // Empty fields between consecutive ';' are kept as empty tokens, but String.split drops
        // trailing empty ones.
        String[] tokens = csvData.split(";");
        
        int i = 0;
        while (i < tokens.length) {
            // The token is trimmed only for keyword matching. The parse methods read the raw array
            // again, and the header list is checked before the test names.
            String token = tokens[i].trim();
            
            if (token.isEmpty()) {
                i++;
                continue;
            }
            
            // Detectar tipo de campo
            if (isHeaderField(token)) {
                // Each parse method returns the index of the first token it did not consume, so
                // the loop never rereads a value as a keyword.
                i = parseHeaderField(tokens, i);
            } else if (isTestResult(token)) {
                i = parseTestResult(tokens, i);
            } else if (isCurveData(token)) {
                i = parseCurveData(tokens, i);
            } else if (token.equals("DYNAMIC_MATRIX")) {
                i = parseDynamicMatrix(tokens, i);
            } else if (token.equals("END_RESULT")) {
                // Guardar el valor de END_RESULT si existe
                String endValue = (i + 1 < tokens.length) ? tokens[i + 1] : "";
                // The raw next token is stored untrimmed, or "" if END_RESULT is the last token.
                headerInfo.put("END_RESULT", endValue);
                // Everything after END_RESULT is ignored.
                break;
            } else {
                // Tokens that match no keyword, such as stray values, are skipped one at a time.
                i++;
            }
        }
        
        // Mostrar resultados parseados
        displayParsedData();
    }
    
    /**
     * Verifica si el token es un campo de cabecera
     */
    private boolean isHeaderField(String token) {
        // Matching is exact and case-sensitive, so multi-word names like "PATIENT COMMENT" match
        // only when they arrive as one token.
        String[] headerFields = {"M60", "RESULT", "DATE", "TIME", "MODE", "UNIT",
                "SEQ", "SID", "PID", "ID", "TEST", "TYPE", "BIRTH",
                "Gender", "Group", "Doctor", "PATIENT COMMENT", "SN",
                "OPERATOR", "PREL", "ALTITUDE", "CYCLE", "WBC THRESHOLDS", "RBC THRESHOLDS", "PLT THRESHOLDS", "ALARMS",
                "INTERPRETIVE_WBC", "INTERPRETIVE_RBC", "INTERPRETIVE_PLT",
                "COMMENT"};
        
        for (String field : headerFields) {
            if (token.equals(field)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Verifica si el token es un resultado de test
     */
    private boolean isTestResult(String token) {
        // "WBC" and "WBC CURVE" do not collide, because only whole-token equality counts.
        String[] testTokens = {"WBC", "LYMP", "MONP", "NEUP", "EOSP", "BASP", "IMMP", "ALYP",
                "LYM", "MON", "NEU", "EOS", "BAS", "IMM", "ALY",
                "RBC", "HGB", "HCT", "MCV", "MCH", "MCHC", "RDW-CV", "RDW-SD",
                "PLT", "MPV", "PCT", "PDW", "PLCR"};
        
        for (String test : testTokens) {
            if (token.equals(test)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Verifica si el token es un campo de curva
     */
    private boolean isCurveData(String token) {
        return token.equals("WBC CURVE") || token.equals("RBC CURVE") || token.equals("PLT CURVE");
    }
    
    /**
     * Parsea un campo de cabecera
     */
    private int parseHeaderField(String[] tokens, int startIndex) {
        String fieldName = tokens[startIndex].trim();
        StringBuilder value = new StringBuilder();
        
        int i = startIndex + 1;
        
        // Manejar casos especiales
        if (fieldName.equals("SEQ") || fieldName.equals("SID") || fieldName.equals("PID")) {
            // Estos campos toman siempre el siguiente token y, si no es un campo, uno más
            if (i < tokens.length) {
                // The first value is taken even if it is itself a field name.
                value.append(tokens[i]);
            }
            i++;
            // A second value is joined with ';'. For example, "SID;123;A;DATE" stores "123;A" and
            // resumes at DATE.
            if (i < tokens.length && !isNewField(tokens[i])) {
                value.append(";").append(tokens[i]);
                i++;
            }
        } else if (fieldName.equals("ID") || fieldName.equals("PATIENT COMMENT")) {
            // Estos campos pueden estar vacíos
            if (i < tokens.length) {
                // Exactly one token is consumed, even if it is empty or a field name, so an empty
                // ID does not swallow the next field.
                value.append(tokens[i]);
            }
            i++;
        } else {
            // Caso normal: tomar el siguiente token si no es un nuevo campo
            if (i < tokens.length && !isNewField(tokens[i])) {
                // An empty token is not a field name, so it is consumed as an empty value. For
                // example, "DATE;;TIME" stores DATE as "" and resumes at TIME.
                value.append(tokens[i]);
                i++;
            }
        }
        
        // Guardar el valor limpio
        String cleanValue = value.toString().trim();
        // When no value was taken, the field is still recorded, with "".
        headerInfo.put(fieldName, cleanValue);
        
        return i;
    }
    
    /**
     * Parsea un resultado de test
     */
    private int parseTestResult(String[] tokens, int startIndex) {
        String testName = tokens[startIndex].trim();
        TestResult result = new TestResult();
        
        int i = startIndex + 1;
        if (i < tokens.length) {
            // The main value is taken without any check, even if it is empty or a keyword.
            result.mainValue = tokens[i++].trim();
        }
        
        // Buscar indicadores
        if (i < tokens.length && !isNumeric(tokens[i]) && !tokens[i].trim().isEmpty() && !isNewField(tokens[i])) {
            // A flag is any non-empty, non-numeric token that is not a field name. An empty token
            // matches no slot and falls through to the ranges.
            result.flag1 = tokens[i++].trim();
        }
        
        // Buscar segundo valor numérico si existe
        if (i < tokens.length && isNumeric(tokens[i])) {
            // isNumeric also accepts a comma decimal such as "12,5".
            result.secondValue = tokens[i++].trim();
        }
        
        // Buscar segundo indicador
        if (i < tokens.length && !isNumeric(tokens[i]) && !tokens[i].trim().isEmpty() && !isNewField(tokens[i])) {
            result.flag2 = tokens[i++].trim();
        }
        
        // Buscar rangos de referencia (hasta 4)
        List<String> refRanges = new ArrayList<>();
        // Example: "HGB;13.5;H;12.0;;11.5;16.0;HCT" gives main 13.5, flag1 H, second 12.0 and no
        // flag2, because the empty token blocks it. The ranges become "", "11.5" and "16.0", and
        // parsing resumes at HCT.
        for (int j = 0; j < 4 && i < tokens.length; j++) {
            if (!isNewField(tokens[i])) {
                refRanges.add(tokens[i++].trim());
            } else {
                break;
            }
        }
        result.referenceRanges = refRanges;
        
        // A test name seen again replaces its earlier result.
        testResults.put(testName, result);
        return i;
    }
    
    /**
     * Parsea datos de curva
     */
    private int parseCurveData(String[] tokens, int startIndex) {
        String curveName = tokens[startIndex].trim();
        CurveData curve = new CurveData();
        curve.values = new ArrayList<>();
        
        int i = startIndex + 1;
        
        // Recopilar todos los valores hasta el siguiente campo
        while (i < tokens.length && !isNewField(tokens[i])) {
            String value = tokens[i].trim();
            if (!value.isEmpty()) {
                curve.values.add(value);
            }
            i++;
        }
        
        curveData.put(curveName, curve);
        return i;
    }
    
    /**
     * Parsea matriz dinámica
     */
    private int parseDynamicMatrix(String[] tokens, int startIndex) {
        dynamicMatrix = new DynamicMatrixData();
        dynamicMatrix.rows = new ArrayList<>();
        
        int i = startIndex + 1;
        StringBuilder currentRow = new StringBuilder();
        
        // The check compares the untrimmed token. The returned index points at END_RESULT itself,
        // so the main loop still records its value.
        while (i < tokens.length && !tokens[i].equals("END_RESULT")) {
            String token = tokens[i].trim();
            
            // Si es una fila completa (contiene |)
            if (token.contains("|")) {
                if (currentRow.length() > 0) {
                    dynamicMatrix.rows.add(currentRow.toString());
                    currentRow.setLength(0);
                }
                currentRow.append(token);
            } else {
                // Es parte de la fila actual
                if (currentRow.length() > 0) {
                    currentRow.append(";").append(token);
                } else {
                    currentRow.append(token);
                }
            }
            i++;
        }
        
        // Agregar la última fila si no está vacía
        if (currentRow.length() > 0) {
            dynamicMatrix.rows.add(currentRow.toString());
        }
        
        return i;
    }
    
    /**
     * Verifica si el token es un nuevo campo
     */
    private boolean isNewField(String token) {
        // Returning false for empty tokens lets value runs include blanks instead of ending at
        // them.
        if (token == null || token.isEmpty()) {
            return false;
        }
        
        // The union of the header, test and curve keywords, plus the DYNAMIC_MATRIX and END_RESULT
        // markers. The token is compared as given, without trimming.
        String[] allFields = {"M60", "RESULT", "DATE", "TIME", "MODE", "UNIT",
                "SEQ", "SID", "PID", "ID", "TEST", "TYPE", "BIRTH",
                "Gender", "Group", "Doctor", "PATIENT COMMENT", "SN",
                "OPERATOR", "PREL", "ALTITUDE", "CYCLE",
                "WBC", "LYMP", "MONP", "NEUP", "EOSP", "BASP", "IMMP", "ALYP",
                "LYM", "MON", "NEU", "EOS", "BAS", "IMM", "ALY",
                "RBC", "HGB", "HCT", "MCV", "MCH", "MCHC", "RDW-CV", "RDW-SD",
                "PLT", "MPV", "PCT", "PDW", "PLCR",
                "WBC CURVE", "RBC CURVE", "PLT CURVE",
                "WBC THRESHOLDS", "RBC THRESHOLDS", "PLT THRESHOLDS", "ALARMS",
                "INTERPRETIVE_WBC", "INTERPRETIVE_RBC", "INTERPRETIVE_PLT",
                "COMMENT", "DYNAMIC_MATRIX", "END_RESULT"};
        
        for (String field : allFields) {
            if (token.equals(field)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Verifica si una cadena es numérica
     */
    private boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        
        try {
            // Commas become dots, so "3,75" counts as numeric, just as "3.75" does.
            Double.parseDouble(str.replace(",", "."));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * Muestra los datos parseados
     */
    private void displayParsedData() {
        System.out.println("===== HEADER INFORMATION =====");
        for (Map.Entry<String, String> entry : headerInfo.entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue());
        }
        
        System.out.println("\n===== TEST RESULTS =====");
        for (Map.Entry<String, TestResult> entry : testResults.entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue());
        }
        
        System.out.println("\n===== CURVE DATA =====");
        for (Map.Entry<String, CurveData> entry : curveData.entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue().values.size() + " points");
            // Long curves print only their first 10 points after the count.
            if (entry.getValue().values.size() > 10) {
                System.out.println("  First 10: " + entry.getValue().values.subList(0, 10));
            } else {
                System.out.println("  Values: " + entry.getValue().values);
            }
        }
        
        if (dynamicMatrix != null) {
            System.out.println("\n===== DYNAMIC MATRIX =====");
            System.out.println("Rows: " + dynamicMatrix.rows.size());
            // At most three rows are printed, followed by a count of the rest.
            for (int i = 0; i < Math.min(3, dynamicMatrix.rows.size()); i++) {
                System.out.println("  Row " + i + ": " + dynamicMatrix.rows.get(i));
            }
            if (dynamicMatrix.rows.size() > 3) {
                System.out.println("  ... and " + (dynamicMatrix.rows.size() - 3) + " more rows");
            }
        }
    }
    
    /**
     * Clase para almacenar resultados de tests
     */
    public static class TestResult {
        /**
         * Empty-string defaults let toString test each part with isEmpty and leave out absent
         * parts.
         */
        public String mainValue = "";
        public String flag1 = "";
        public String secondValue = "";
        public String flag2 = "";
        public List<String> referenceRanges = new ArrayList<>();
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Value: ").append(mainValue);
            if (!flag1.isEmpty()) sb.append(" [").append(flag1).append("]");
            if (!secondValue.isEmpty()) sb.append(", ").append(secondValue);
            if (!flag2.isEmpty()) sb.append(" [").append(flag2).append("]");
            if (!referenceRanges.isEmpty()) {
                // Ranges are joined with '-'. For example, ["", "11.5", "16.0"] prints "Ref:
                // -11.5-16.0".
                sb.append(" | Ref: ").append(String.join("-", referenceRanges));
            }
            return sb.toString();
        }
    }
    
    /**
     * Clase para almacenar datos de curvas
     */
    class CurveData {
        /**
         * A non-static inner class, so instances belong to a parser.
         */
        List<String> values = new ArrayList<>();
    }
    
    /**
     * Clase para almacenar datos de matriz dinámica
     */
    class DynamicMatrixData {
        List<String> rows = new ArrayList<>();
    }
    
    // Métodos públicos para acceder a los datos
    public String getHeaderValue(String fieldName) {
        // Returns "" for a field that never appeared, which cannot be told apart from a field with
        // an empty value.
        return headerInfo.getOrDefault(fieldName, "");
    }
    
    public TestResult getTestResult(String testName) {
        // Returns null for a test that was not parsed.
        return testResults.get(testName);
    }
    
    public List<String> getCurveData(String curveName) {
        CurveData curve = curveData.get(curveName);
        // Returns the stored list itself, so changes made by the caller show up in the parser.
        // Unknown names get a fresh empty list.
        return curve != null ? curve.values : new ArrayList<>();
    }
    
    public Map<String, String> getAllHeaderInfo() {
        // A new map is returned, but the TestResult objects in it are the same ones the parser
        // holds.
        return new LinkedHashMap<>(headerInfo);
    }
    
    public Map<String, TestResult> getAllTestResults() {
        return new LinkedHashMap<>(testResults);
    }
}
