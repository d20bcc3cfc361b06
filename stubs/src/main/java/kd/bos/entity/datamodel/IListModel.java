package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform's list model.
 */
public interface IListModel {

    MainEntityType getDataEntityType();
}
