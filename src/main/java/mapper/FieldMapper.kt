/*
 * Builds a FormField from a model; editable and the other model flags are not copied.
 */
package mapper

import com.dortanex.mobile.apps.repository.mock.model.FieldModel
import form.FormField

class FieldMapper {
    fun toField(field: FieldModel, dataList: List<String>?) = FormField(field.name, field.type, field.required, dataList)
}
