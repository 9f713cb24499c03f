/*
 * Gives Gson the full generic type for a list of AiVoiceDnItemResponse.
 */
package unnamed

import com.google.gson.reflect.TypeToken
import com.galravia.voice.AiVoiceDnItemResponse

class AiVoiceDnItemListType : TypeToken<List<AiVoiceDnItemResponse?>?>()
