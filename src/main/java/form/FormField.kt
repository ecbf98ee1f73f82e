package form

/** A form field: a required field needs a value, and a field with a data list takes one of its values. */
class FormField(val name: String?, val type: String?, val required: Boolean, var dataList: List<String>?) {
    var value: String? = null
    var editable = false

    val isValid: Boolean
        get() = if (value.isNullOrBlank()) !required else dataList?.contains(value) ?: true
}
