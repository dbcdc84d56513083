/*
 * Indexes the direct children of an XML string's root element by their tag text, and returns their
 * inner or full text as substrings of the original string. The constructor scans the input once
 * through readTag, which moves the shared position counter past every character it reads. For each
 * element that opens and closes at nesting level zero under the root, it records a start and end
 * offset. Lookups later only slice the stored string with those offsets. Deeper elements are not
 * indexed, so nested parts are reached by running a new parser on an extracted fragment, as main
 * does.
 */
package tr.melvilia.msign.client.api.domain.verification;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SimpleXmlParser{
	private String xml;
	private int position=0;
	private String rootTag;
	/**
	 * Maps tag text to one Element. Once the same tag appears again under the root, the value
	 * becomes a List of Elements in document order.
	 */
	private Map tags=new HashMap();
	
	/**
	 * start is the index just after the opening tag's '>', and end is the index of the closing
	 * tag's '<', so xml.substring(start,end) is the inner text.
	 */
	final class Element{
		public int start=0;
		public int end=0;
		
		public Element(int start,int end){
			this.start=start;
			this.end=end;
		}
	}
	
	public SimpleXmlParser(String xml){
		try {
			this.xml=xml;
			BufferedReader reader=new BufferedReader(new StringReader(xml));
			rootTag=readTag(reader);
			
			int level=0;
			String currentTag="";
			int tagStart=0,tagEnd;
			
			String content;
			// The loop ends only at the root's closing tag seen at level zero, or at the
			// end-of-input sentinel. A same-named closing tag deeper down does not stop it.
			while(!(content=readTag(reader)).equals("/" + rootTag) || level!=0){
				if(content.equals("///END///")) break;
				
				boolean end=false;
				if(content.startsWith("/")) end=true;
				if(end){
					level--;
					if(level==0){
						if(!content.equals("/" + currentTag)) System.out.println("invalid xml starting tag: " + currentTag + " closing tag: " + content);
						// content includes the '/', so content.length()+2 is the length of
						// "</name>". For "<r><a>x</a></r>", position is 11 after "</a>", giving
						// 11-4=7, the index of that '<'.
						tagEnd=position-(content.length()+2);
						
						Object temp;
						if((temp=tags.get(currentTag))==null){
							tags.put(currentTag,new Element(tagStart,tagEnd));
						}else{
							// The first occurrence is stored alone. A second occurrence turns it
							// into a two-item list, and later ones are appended, so isList is true
							// only for repeated tags.
							if(temp instanceof Element){
								List strs=new LinkedList();
								strs.add((Element)temp);
								strs.add(new Element(tagStart,tagEnd));
								tags.put(currentTag,strs);
							}else if(temp instanceof List){
								List strs=(List)temp;
								strs.add(new Element(tagStart,tagEnd));
							}
						}
					}
				}else{
					if(level==0){
						currentTag=content;
						// position is just past the opening tag's '>'. In the example above that
						// is 6, the index of 'x'.
						tagStart=position;
					}
					level++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isList(String tag){
		Object temp;
		if((temp=tags.get(tag))==null) return false;
		else{
			if(temp instanceof List) return true;
			else return false;
		}
	}
	
	public String getTagContent(String tag,boolean includeTags){
		Object tmp;
		if((tmp=tags.get(tag))==null) return "";
		// For a repeated tag only the first occurrence is returned. A missing tag gives "".
		if(tmp instanceof List) tmp=((List)tmp).get(0);
		
		Element temp=(Element)tmp;
		// Widening by length+2 and length+3 assumes the tag is written exactly as "<tag>" and
		// "</tag>", with nothing else inside the brackets.
		if(includeTags) return xml.substring(temp.start-(tag.length()+2),temp.end+(tag.length()+3));
		else return xml.substring(temp.start,temp.end);
	}
	
	public List getTagContents(String tag,boolean includeTag){
		Object tmp;
		if((tmp=tags.get(tag))==null) return new LinkedList();
		
		List retVal=new LinkedList();
		if(tmp instanceof List){
			for(Iterator i=((List)tmp).iterator();i.hasNext();){
				Element temp=(Element)i.next();
				if(includeTag) retVal.add(xml.substring(temp.start-(tag.length()+2),temp.end+(tag.length()+3)));
				else retVal.add(xml.substring(temp.start,temp.end));
			}
		}else{
			Element temp=(Element)tmp;
			if(includeTag) retVal.add(xml.substring(temp.start-(tag.length()+2),temp.end+(tag.length()+3)));
			else retVal.add(xml.substring(temp.start,temp.end));
		}
		return retVal;
	}
	
	public String getRootTag(){
		return this.rootTag;
	}
	
	/*
	  state: 0 : outside of tag
	  	 1 : inside of tag
	 */
	private String readTag(Reader in) throws IOException{
		StringBuffer tag=new StringBuffer();
		
		int state=0;
		int b;
		while((b=in.read())!=-1){
			// Counts every character read, including those skipped outside tags, so position stays
			// equal to the string index of the next character.
			position++;
			switch(state){
				case 0:
					if(b=='<')state=1;
					else if(b=='>') System.out.println("invalid gibi");
					break;
				case 1:
					if(b=='<') System.out.println("invalid gibi");
					else if(b=='>') return tag.toString();
					else tag.append((char)b);
					break;
				case 2:
					System.out.println("buraya gelmemesi gerek");
					break;
			}
		}
		// Returned once the input is exhausted, and the constructor's loop breaks on it.
		return "///END///";
	}
	
	public static void main(String args[]) throws IOException{
		BufferedReader in;
		
		in=new BufferedReader(new FileReader("/SignArt/tmp/tmpCertVerResult.xml"));
		StringBuffer xml=new StringBuffer();
		String line;
		while ((line = in.readLine()) != null)
			xml.append(line);
		in.close();
		
		SimpleXmlParser parser=new SimpleXmlParser(xml.toString());
		System.out.println("status:" + parser.getTagContent("status",true));
		System.out.println("status:" + parser.getTagContent("status",false));
		SimpleXmlParser caParser=new SimpleXmlParser(parser.getTagContent("ca-certificates",true));
		System.out.println(caParser.getTagContents("certificate",false));
	}
}
