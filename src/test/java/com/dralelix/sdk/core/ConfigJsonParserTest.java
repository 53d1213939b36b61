/*
 * Tests how ConfigJsonParser turns a unit's configuration JSON into DraleLixProperty objects. It
 * checks which documents are rejected as a whole and which entries are skipped one at a time. It
 * also tests how parseObjectInfo fills a DqObject only when the serial matches. The JSON uses
 * single quotes, which the parser accepts.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigJsonParserTest {

    /**
     * Four properties. temp has one conversion formula over initialValue and the constant 2. rpm
     * and odo have none. vin has dataType 1 and payloadLen 0.
     */
    static final String CONFIG = "{'serialNumber':'U1','objectProperties':["
            + "{'propertyName':'temp','propertyUm':'C','propertyReadConf':{'identifier':5,'payloadLen':2,'dataType':0,"
            + "'conversionFormulas':[{'operator':3,'resultKey':'result','firstOperand':{'type':0,'value':'initialValue'},"
            + "'secondOperand':{'type':1,'value':'2'}}]},'channel':{'type':0,'id':1,'endian':0,'len':16,'isSigned':true}},"
            + "{'propertyName':'rpm','propertyReadConf':{'identifier':9,'payloadLen':2,'dataType':0},"
            + "'channel':{'type':1,'id':1,'endian':1,'len':16}},"
            + "{'propertyName':'odo','propertyReadConf':{'identifier':12,'payloadLen':2,'dataType':0},"
            + "'channel':{'type':1,'id':1,'endian':0,'len':24}},"
            + "{'propertyName':'vin','propertyReadConf':{'identifier':20,'payloadLen':0,'dataType':1},"
            + "'channel':{'type':0,'id':1,'endian':0}}]}";

    @Test
    public void buildsPropertiesWithFormulaWithoutFormulaAndText() {
        // Properties come back in document order, so the index picks the property.
        List<DraleLixProperty> props = ConfigJsonParser.parseConfiguration(new DQUnit("U1"), CONFIG);
        assertEquals(4, props.size());
        DraleLixProperty temp = props.get(0);
        assertEquals("temp", temp.getObjectId());
        // The formula built from temp's conversion entry turns a raw -200 into -100.
        assertEquals(-100.0, FormulaEvaluator.evaluate(temp.getReadHandler().formula, -200), 0);
        assertNull(props.get(1).getReadHandler().formula);
        // For the text property, getMinValue holds ValueType.DQ_STRING.
        assertEquals(ValueType.DQ_STRING, props.get(3).getMinValue());
    }

    @Test
    public void rejectsDocumentsForOtherUnitsOrWithBadStatus() {
        DQUnit unit = new DQUnit("U1");
        // Each case returns null rather than throwing. The cases are text that is not JSON, a
        // numeric statusCode other than success, a non-numeric statusCode, a serial for another
        // unit, and no objectProperties.
        assertNull(ConfigJsonParser.parseConfiguration(unit, "not json"));
        assertNull(ConfigJsonParser.parseConfiguration(unit, "{'statusCode':404,'serialNumber':'U1','objectProperties':[]}"));
        assertNull(ConfigJsonParser.parseConfiguration(unit, "{'statusCode':'x','serialNumber':'U1','objectProperties':[]}"));
        assertNull(ConfigJsonParser.parseConfiguration(unit, "{'serialNumber':'U2','objectProperties':[]}"));
        assertNull(ConfigJsonParser.parseConfiguration(unit, "{'serialNumber':'U1'}"));
    }

    @Test
    public void skipsEntriesThatAreNoPropertiesAndDropsIncompleteReadSettings() {
        // 'x' is not an object and {'propertyUm':'C'} has no propertyName, so both are skipped.
        // Property a is kept, but its read settings lack dataType.
        List<DraleLixProperty> props = ConfigJsonParser.parseConfiguration(new DQUnit("U1"),
                "{'serialNumber':'U1','objectProperties':['x',{'propertyUm':'C'},"
                + "{'propertyName':'a','propertyReadConf':{'identifier':1,'payloadLen':1}}]}");
        assertEquals(1, props.size());
        // The incomplete read settings are dropped, so property a is kept but cannot be read.
        assertFalse(props.get(0).isReadable());
    }

    @Test
    public void skipsConversionFormulasThatAreNoObjects() {
        // 'x' and null inside conversionFormulas are skipped, and the one valid formula is still
        // used.
        List<DraleLixProperty> props = ConfigJsonParser.parseConfiguration(new DQUnit("U1"),
                "{'serialNumber':'U1','objectProperties':[{'propertyName':'a','propertyReadConf':{'identifier':1,"
                + "'payloadLen':1,'dataType':0,'conversionFormulas':['x',null,{'operator':3,'resultKey':'result',"
                + "'firstOperand':{'type':0,'value':'initialValue'},'secondOperand':{'type':1,'value':'2'}}]}}]}");
        assertEquals(1, props.size());
        assertEquals(-100.0, FormulaEvaluator.evaluate(props.get(0).getReadHandler().formula, -200), 0);
    }

    @Test
    public void objectInfoNamesTheObjectOnlyForItsOwnSerial() {
        DqObject object = new DqObject("U1");
        // A serial mismatch returns false and leaves the object unchanged.
        assertFalse(ConfigJsonParser.parseObjectInfo(object, "{'serialNumber':'U2','objectName':'T'}"));
        assertNull(object.getName());
        assertTrue(ConfigJsonParser.parseObjectInfo(object, "{'statusCode':200,'serialNumber':'U1','objectName':'T',"
                + "'location':{'coordinates':['9.5','45.2']},'picture':{'pictureId':'p','w':'wide'}}"));
        assertEquals("T", object.getName());
        assertFalse(object.equals(new DqObject("U2"))); // an object not named yet equals no other
        // Latitude is the second entry of coordinates, 45.2, and longitude the first.
        assertEquals(45.2, object.getLatitude(), 0);
    }
}
