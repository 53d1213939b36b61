package com.dralelix.sdk.core;

import android.util.Log;

import com.dralelix.sdk.util.JsonUtils;
import com.dralelix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigJsonParser {
    
    final static String TAG = "ConfigJSONParsingU";

    /**
     * Parses the read or write configuration of a property from its JSON
     *
     * @param propertyJSON the full JSON of the property
     * @param configTag a tag that leads us to tell if we need to parse the read or write configuration
     * @return a fully initialized {#link PacketInfo} instance, or null in case of errors (like useless or broken data)
     */
    static PacketInfo parsePropertyConfig(JSONObject propertyJSON, String configTag){
        // Only an exact JSONObject passes; subclasses are rejected too. A null argument throws
        // NullPointerException here rather than returning null.
        if(propertyJSON.getClass() != JSONObject.class) {
            Logger.error(TAG, "getConfigurationFromPropertyJSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }
        JSONObject propertyConfigurationJSON;
        int propertyIdentifier, payloadLen, dataType;
        String  propertyVisibility;
        String formulas;

        try {
            // A missing or non-object configTag lands in the outer catch, logged at debug level.
            // This is the normal outcome for a property that is only readable or only writable.
            propertyConfigurationJSON = propertyJSON.getJSONObject(configTag);   //get the propertyConfigurationJSON object

            try {
                // getInt throws both when the field is absent and when it cannot be read as an
                // int. Either way the whole read or write configuration is discarded.
                propertyIdentifier = propertyConfigurationJSON.getInt("identifier"); // get propertyIdentifier as integer to distinguish properties inside a unit
            } catch (JSONException e ){
                Logger.error(TAG, "Error analizing JSON: No 'identifier' field found inside property, discarding '"+configTag+"'.. ");
                return null;
            }

            try {
                payloadLen = propertyConfigurationJSON.getInt("payloadLen");// get propertyLen = payloadLen in bytes of the property
            } catch (JSONException e) {
                Logger.error(TAG, "Error analizing JSON: No 'paylodLen' field found inside property, discarding '"+configTag+"'.. ");
                return null;
            }

            try {
                dataType = propertyConfigurationJSON.getInt("dataType"); // get dataType to distinguish between various types of data composing the property
            } catch (JSONException e) {
                Logger.error(TAG, "Error analizing JSON: No 'dataType' field found inside property, discarding '"+configTag+"'.. ");
                return null;
            }

            // Optional: a missing "propertyVisibility" just leaves the visibility unset.
            propertyVisibility = JsonUtils.getString(propertyConfigurationJSON, "propertyVisibility"); // get property visibility

            PacketInfo prop_info = new PacketInfo(propertyIdentifier, payloadLen, dataType);
            prop_info.setVisibility(propertyVisibility);

            JSONArray conversionFormulaJSONArray = JsonUtils.getArray(propertyConfigurationJSON, "conversionFormulas"); // get array containing conversion formulas to obtain the usable value
            if (conversionFormulaJSONArray != null) {
                formulas = parseConversionFormulas(conversionFormulaJSONArray);

                // An empty result means no formulas, so the text stays unset rather than being set
                // to "".
                if (formulas != null && !formulas.equalsIgnoreCase("")) {
                    prop_info.setFormula(formulas);
                }
            }

            return prop_info;

        } catch (JSONException e) {
            Logger.debug(TAG, "No '"+configTag+"' element, skipping it..");
            return null;
        }
    }

    /**
     * Parses all the useful data from a received JSON into a {#link DraleLixProperty} instance
     *
     * @param propertyJSON the full JSON of the property
     * @param refUnit a reference unit (usually the current one)
     * @return a fully initialized {#link DraleLixProperty} instance, or null in case of errors (like useless or broken data)
     */
    static DraleLixProperty parseProperty(JSONObject propertyJSON, DQUnit refUnit) {
        if(propertyJSON.getClass() != JSONObject.class) {
            Logger.error(TAG, "getDraleLixPropertyFromJSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        //A. common operations
        String propertyName = JsonUtils.getString(propertyJSON, "propertyName");

        // A property without a name cannot be identified and is dropped entirely.
        if(propertyName == null || propertyName.equals("")){
            Logger.error(TAG, "http://youtu.be/zSAJ0l4OBHM");
            Logger.error(TAG, "Analizing JSON: Property with no name (or == null) found into json, discarding it..");
            return null;
        }

        DraleLixProperty retProperty = new DraleLixProperty(refUnit, propertyName);

        retProperty.label = JsonUtils.getString(propertyJSON, "propertyUm");

        //B. read/write differentiation
        PacketInfo readPropConf, writePropConf;
        // Read and write configurations are parsed independently. Either, or both, may come back
        // null, so a property can end up with no handler at all.
        readPropConf = parsePropertyConfig(propertyJSON, "propertyReadConf");
        writePropConf = parsePropertyConfig(propertyJSON, "propertyWriteConf");

        if(readPropConf != null)
            retProperty.setReadHandler(readPropConf);
        if(writePropConf != null)
            retProperty.setWriteHandler(writePropConf);

        // C. property data type
        JSONObject ch;
        // "channel" is optional. Without it the error is logged and the data type stays unset, but
        // the property is still returned.
        try {
            ch = propertyJSON.getJSONObject("channel");
        } catch (JSONException e) {
            ch = null;
            Logger.error(TAG, e.getMessage());
        }

        if (ch != null) {
            PropertyHeader header = PropertyHeader.parse(ch);
            retProperty.setDataType(header);
        }

        return retProperty;
    }

    /**
     * Creates the list of unit properties from a JSON
     *
     * @param unit the unit which has the configuration
     * @param configText the JSON with the configuration
     * @return the list of properties parsed from the configuration, null in case of broken data
     */
    static List<DraleLixProperty> parseConfiguration(DQUnit unit, String configText) {

        JSONObject configJSON;

        try {
            configJSON = new JSONObject( configText);  // create the global configuration JSON
        } catch (JSONException e) {
            Logger.error(TAG, "Error Creating JSON object from configuration." );
            return null;
        }

        // The text is parsed again inside checkStatusCode. Only exactly 200 continues, and a reply
        // with no statusCode counts as 200. Other 2xx codes such as 201 therefore make this return
        // null.
        if (checkStatusCode(configText) != 200) {
            return null;
        }

        String serialNumber = JsonUtils.getString(configJSON, "serialNumber");   // get serialnumber

        // The serial number must be present, non-empty and equal to unit.unitId; any other value
        // discards the whole configuration.
        if (serialNumber == null) {
            Logger.error(TAG, "Serial number is null, cannot create a configuration object." );
            return null;
        }
        else if (serialNumber.equals("")) {
            Logger.error(TAG, "Serial number is empty, cannot create a configuration object.");
            return null;
        }

        //verify that we're really talking about the right unit
        else if(!serialNumber.equals(unit.unitId)){
            Logger.warn(TAG, "Wait Wait Wait: The unit for which this configuration was requested ("
                    + unit.unitId
                    + ") has a different serial number than the one specified in the configuration itself ("
                    + serialNumber
                    + ")!"
            );
            return null;
        }

        List<DraleLixProperty> objectProperties = new ArrayList<>();
        JSONArray propertyArrayJSON = JsonUtils.getArray(configJSON, "objectProperties");

        // A missing "objectProperties" array is an error and returns null. An empty array instead
        // yields an empty list.
        if(propertyArrayJSON == null){
            Logger.error(TAG, "Configuration without properties received for serial '" + serialNumber + "'");
            return null;
        }

        for (int i = 0; i < propertyArrayJSON.length(); i++) {  // for all properties in array

            JSONObject propertyJSON;
            try {
                Object element = propertyArrayJSON.get(i);

                if(element.getClass() != JSONObject.class){
                    // not a JSON object, skip it
                    continue;
                }
                propertyJSON = (JSONObject) element;

                DraleLixProperty p = ConfigJsonParser.parseProperty(propertyJSON, unit);
                // Properties that fail to parse are skipped, and the rest keep their array order.
                if(p != null){
                    objectProperties.add(p);
                }

            } catch (JSONException e) {
                // unreadable entry, go on with the next one
            }
        }

        return objectProperties;
    }

    /**
     * Returns the formula resolver result from array of conversion formulas
     *
     * @param conversionFormulasJSONArray input JSONArray of type conversion formulas
     * @return the resolved formulas, empty if there are none, null on wrong input
     */
    static String parseConversionFormulas(JSONArray conversionFormulasJSONArray){
        // Null only when the input is not exactly a JSONArray. An empty list becomes "", which
        // callers treat as "no formulas".
        List<Expression> expressionList = parseFormulaList(conversionFormulasJSONArray);
        if (expressionList == null)
            return null;
        if(expressionList.size() <= 0){
            return "";
        }
        return ((new FormulaResolver(expressionList)).resolveResult());
    }

    /**
     * Return an Expression from a formula JSON
     *
     * @param formulaV1JSON formula JSON
     * @return the corresponding Expression object
     */
    static Expression parseFormula(JSONObject formulaV1JSON){
        // Same exact-class check as the other parsers; a null argument throws instead of returning
        // null.
        if(formulaV1JSON.getClass() != JSONObject.class) {
            Logger.error(TAG, "getFormulaV1FromFormulaV1JSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        int operator;
        FormulaTerm firstOperand, secondOperand;
        String resultKey;

        // "operator" and a non-empty "resultKey" are required. Without them the formula is skipped
        // and parseFormulaList drops it.
        try {
            operator = formulaV1JSON.getInt("operator"); // get operator of current Expression
        } catch (JSONException e) {
            Logger.debug(TAG, "Error analizing JSON: No 'operator' field found inside conversion formula, skipping conversion formula ");
            return null;
        }

        resultKey = JsonUtils.getString(formulaV1JSON, "resultKey"); // get change value key
        if(resultKey == null || resultKey.equals("")) {
            Logger.debug(TAG, "Error analizing JSON: No (or empty) 'resultKey' field found inside conversion formula, skipping conversion formula ");
            return null;
        }

        // Operands are not required here. A missing or invalid operand reaches Expression as null.
        firstOperand = parseFormulaOperand(formulaV1JSON, "firstOperand"); // get FormulaTerm object of left operand
        secondOperand = parseFormulaOperand(formulaV1JSON, "secondOperand"); //get FormulaTerm object of right operand

        return new Expression(firstOperand, secondOperand, operator, resultKey);
    }

    /**
     * Return a FormulaTerm from a formula operand JSON
     *
     * @param formulaV1JSON the formula JSON
     * @param operandTag the tag of the operand ("firstOperand", "secondOperand")
     * @return FormulaTerm object
     */
    static FormulaTerm parseFormulaOperand(JSONObject formulaV1JSON, String operandTag){
        JSONObject operandJSON;
        int operandType;
        String operandValue;

        if(formulaV1JSON.getClass() != JSONObject.class) {
            Logger.error(TAG, "getFormulaV1OperandFromFormulaV1JSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        // The operand needs an object under operandTag, an integer "type" and a non-empty "value".
        // Anything less returns null.
        try {
            operandJSON = formulaV1JSON.getJSONObject(operandTag);  // get JSON object of the operand
            try {
                operandType = operandJSON.getInt("type"); // get operand type
            } catch (JSONException e) {
                Logger.debug(TAG, "Error analizing JSON: No 'type' field found inside '"+operandTag+"' of conversion formula, skipping operand.. ");
                return null;
            }
            operandValue = JsonUtils.getString(operandJSON, "value"); // get operand value
            if(operandValue == null || operandValue.equals("")) {
                Logger.debug(TAG, "Error analizing JSON: No (or empty) 'value' field found inside '"+operandTag+"' of conversion formula, skipping operand.. ");
                return null;
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "Error analizing JSON: No '"+operandTag+"' field found inside conversion formula, skipping operand.. ");
            return null;
        }

        return new FormulaTerm(operandType, operandValue);
    }

    /**
     * Return the list of formulas from an array of formulas
     *
     * @param formulaArrayV1JSON array of formulas
     * @return list corresponding to array of formulas
     */

    static List<Expression> parseFormulaList(JSONArray formulaArrayV1JSON) {
        JSONObject formulaV1JSON;
        List<Expression> formulas = new ArrayList<>();

        // Exact class check; anything other than a JSONArray gives null, which
        // parseConversionFormulas passes on as null.
        if(formulaArrayV1JSON.getClass() != JSONArray.class){
            Logger.error(TAG, "getFormulasV1ArrayFromConversionFormulasJSON: wrong input parameter received (not a JSONArray), returning null..");
            return null;
        }

        for(int i = 0 ; i < formulaArrayV1JSON.length(); i++) {
            try {
                // A JSONException at any index ends the loop and returns the formulas collected
                // before it. Entries that are no object, and formulas that parse to null, are
                // skipped without stopping.
                Object element = formulaArrayV1JSON.get(i);
                if (element.getClass() != JSONObject.class)
                    continue;
                formulaV1JSON = (JSONObject) element;
                Expression formula = parseFormula(formulaV1JSON);
                if (formula != null)
                    formulas.add(formula);
            } catch (JSONException e) {
                return formulas;
            }
        }
        return formulas;
    }

    /**
     * Check the status code of the received reply, usually the code inside 'statusCode' field. Status codes are:
     * 200 : status code of correct reply (also returned when there is no 'statusCode' field)
     * 404 : status code of reply which reports that serial number doesn't exist
     *
     * @param reply The received reply
     * @return A status code: it could be one of the previous ones, the received one,
     * -1 if the reply is not a JSON object or -2 if the status code is not an integer
     */
    static int checkStatusCode(String reply) {
        JSONObject json;
        String statusText, errorMessage, errorDescription, sCode;
        int eCode;
        try {
            json = new JSONObject(reply);
        } catch (JSONException e) {
            Logger.error(TAG, "Error Creating JSON erro object from configuration.");
            return -1;
        }

        sCode = JsonUtils.getString(json, "statusCode");
        // Replies without a statusCode count as 200.
        if (sCode == null){
            // replies without statusCode are considered to be 200
            return 200;
        } else {

            try {
                // A non-integer statusCode returns -2. That differs from 200, so both
                // configuration parsers reject the reply.
                eCode = Integer.parseInt(sCode);
            } catch (NumberFormatException e) {
                // This should never happen...
                Log.wtf(TAG, "Server returned a non-integer statusCode!");
                return -2;
            }

            errorMessage = JsonUtils.getString(json, "error");
            errorDescription = JsonUtils.getString(json, "message");

            if (errorMessage == null) {
                errorMessage = "<no info>";
            }

            if (errorDescription == null) {
                errorDescription = "<no detailed info>";
            }

            statusText = sCode + " - " + errorMessage + " (" + errorDescription + ")";

            // The level is chosen from the text's first character. "204" logs at debug and is
            // returned as 204, "404" logs at debug too, and "500" logs at error.
            if (!sCode.startsWith("2") && eCode != 404) {
                Log.e(TAG, statusText);
            } else {
                Log.d(TAG, statusText);
            }

            return eCode;
        }
    }

    /**
     * Returns false only for unparsable JSON, a status other than 200, or a missing, empty or
     * mismatched serial number. Problems in location or picture are logged and parsing goes on.
     */
    static boolean parseObjectInfo(DqObject o, String configText) {

        JSONObject configJSON;

        try {
            configJSON = new JSONObject(configText);  // create the global configuration JSON
        } catch (JSONException e) {
            Logger.error(TAG, "Error Creating JSON object from configuration." );
            return false;
        }

        if (checkStatusCode(configText) != 200) {
            return false;
        }

        String serialNumber = JsonUtils.getString(configJSON, "serialNumber");   // get serialnumber

        if (serialNumber == null) {
            Logger.error(TAG, "Serial number is null, cannot create a configuration object." );
            return false;
        }
        else if (serialNumber.equals("")) {
            Logger.error(TAG, "Serial number is empty, cannot create a configuration object.");
            return false;
        }

        //verify that we're really talking about the right object
        else if(!serialNumber.equals(o.getObjectId())){
            Logger.warn(TAG, "Wait Wait Wait: The object for which the info was requested ("
                    + serialNumber
                    + ") has a different serial number than the one specified in the configuration itself ("
                    + o.getObjectId()
                    + ")!"
            );
            return false;
        }

        o.setName(JsonUtils.getString(configJSON, "objectName"));

        o.handleNotice(JsonUtils.getString(configJSON, "visibility"));

        try {
            JSONObject location = configJSON.getJSONObject("location");
            JSONArray coordinates = JsonUtils.getArray(location, "coordinates");
            if (coordinates != null) {
                // Coordinates are applied only when exactly two are given, the first as longitude
                // and the second as latitude. For example ["9.5","45.2"] sets longitude 9.5 and
                // latitude 45.2.
                if (coordinates.length() == 2) {
                    o.setLongitude(Double.parseDouble(coordinates.getString(0)));
                    o.setLatitude(Double.parseDouble(coordinates.getString(1)));
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error getting location JSON object from configuration." );
            // don't return here, we still want to parse picture/owner
        } catch (NumberFormatException e) {
            Logger.error(TAG, "Error getting latitude or longitude to a double value" );
        }

        // in case of error, throw a log but do not return
        try {
            JSONObject picture = configJSON.getJSONObject("picture");

            String pictureID = JsonUtils.getString(picture, "pictureId");
            String pictureBackgroundColor = JsonUtils.getString(picture, "backgroundColor");
            String pictureWidth = JsonUtils.getString(picture, "w");
            String pictureHeight = JsonUtils.getString(picture, "h");

            // -1 marks a width or height that is absent from the picture object.
            int w = -1, h = -1;

            if (pictureWidth != null) {
                w = Integer.parseInt(pictureWidth);
            }

            if (pictureHeight != null) {
                h = Integer.parseInt(pictureHeight);
            }

            PictureInfo pictureInfo = new PictureInfo(pictureID, pictureBackgroundColor, w, h);
            o.handleMessage(pictureInfo);
        } catch (Exception e) {
            Logger.error(TAG, "Error getting picture JSON object from configuration: " + e.getMessage() );
            // don't return, we may still accept owner
        }

        // Passed even when "createdBy" is absent, in which case the argument is null.
        o.onMessage(JsonUtils.getString(configJSON, "createdBy"));

        return true;
    }

}
