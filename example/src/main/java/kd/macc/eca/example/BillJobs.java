package kd.macc.eca.example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * The host's part of a bill operation: it hands the bills to a validator and reads the errors
 * back, or runs an operation plug-in's events in the host's order.
 */
public class BillJobs {

    /** The bills of the entity with the given ids, or all of them when no id is given. */
    public static List<DynamicObject> bills(String entityName, List<Long> ids) {
        return ids.isEmpty() ? DataStore.rows(entityName) : DataStore.find(entityName, new QFilter[] { new QFilter("id", "in", ids) });
    }

    /** Runs the validator over the bills; each bill maps to its errors, empty when it passed. */
    public static Map<DynamicObject, List<String>> validate(AbstractValidator validator, List<DynamicObject> bills) {
        Map<DynamicObject, List<String>> result = new LinkedHashMap<>();
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (DynamicObject bill : bills) {
            result.put(bill, new ArrayList<>());
            entities.add(new ExtendedDataEntity(bill));
        }
        validator.setDataEntities(entities.toArray(new ExtendedDataEntity[0]));
        validator.validate();
        validator.getErrors().forEach((entity, errors) -> result.get(entity.getDataEntity()).addAll(errors));
        return result;
    }

    /**
     * Runs an operation as the host does: the plug-in names the fields to load, the bills are
     * loaded with the id and those fields only, each validator it adds checks them, and the
     * transaction begins with the bills that passed.
     */
    public static Map<DynamicObject, List<String>> runOperation(AbstractOperationServicePlugIn plugIn, String entityName,
            List<Long> ids) {
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIn.onPreparePropertys(prepareArgs);
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject bill : bills(entityName, ids)) {
            DynamicObject row = new DynamicObject(entityName);
            row.set("id", bill.get("id"));
            prepareArgs.getFieldKeys().forEach(field -> row.set(field, bill.get(field)));
            loaded.add(row);
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorArgs);
        Map<DynamicObject, List<String>> result = new LinkedHashMap<>();
        loaded.forEach(bill -> result.put(bill, new ArrayList<>()));
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validate(validator, loaded).forEach((bill, errors) -> result.get(bill).addAll(errors));
        }
        List<DynamicObject> passed = new ArrayList<>();
        result.forEach((bill, errors) -> {
            if (errors.isEmpty()) {
                passed.add(bill);
            }
        });
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(passed.toArray(new DynamicObject[0])));
        return result;
    }

    public static void print(Map<DynamicObject, List<String>> result) {
        result.forEach((bill, errors) -> {
            String name = bill.getString("billno") != null ? bill.getString("billno") : "id " + bill.getString("id");
            System.out.println(name + ": " + (errors.isEmpty() ? "passed" : String.join(" | ", errors)));
        });
    }
}
