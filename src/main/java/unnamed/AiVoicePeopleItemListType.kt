/*
 * Gives Gson the full generic type for a list of AiVoicePeopleItemResponse.
 */
package unnamed

import com.google.gson.reflect.TypeToken
import com.galravia.voice.AiVoicePeopleItemResponse

class AiVoicePeopleItemListType : TypeToken<List<AiVoicePeopleItemResponse?>?>()
