package com.solsarel.util.query.tokenizer.grouped;

import com.solsarel.util.query.QueryTokenizer;
import com.solsarel.util.query.tokenizer.atomic.BasicToken;
import com.solsarel.util.query.tokenizer.atomic.ParenthesisToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Condition keeps its own token list and also inserts each added token into the tokenizer's shared
 * list, so both lists must change together.
 */
public class Condition {
	
	private QueryTokenizer tokenizer;
	private ArrayList<BasicToken> tokens;
	
	public Condition(QueryTokenizer tokenizer) {
		
		this.tokenizer = tokenizer;
		this.tokens = new ArrayList<BasicToken>();
	}

	public ArrayList<BasicToken> getTokens() {
		return tokens;
	}

	/**
	 * getTokenizerOffset is called before this token is added, so it is placed right after this
	 * condition's current last token in the tokenizer list.
	 */
	public void add(BasicToken token){
		this.tokenizer.getTokens().add(getTokenizerOffset(), token);
		tokens.add(token);
	}
	
	/**
	 * The index is relative to this condition and is shifted by the position of the condition's
	 * first token in the tokenizer list.
	 */
	public void add(int index, BasicToken token){
		int start = getTokenizerStart();
		tokens.add(index, token);
		this.tokenizer.getTokens().add(start + index, token);
	}
	
	public void addAll(List<BasicToken> tokens){
		this.tokenizer.getTokens().addAll(getTokenizerOffset(), tokens);
		this.tokens.addAll(tokens);
	}
	
	public void addAll(int index, List<BasicToken> tokens){
		int start = getTokenizerStart();
		this.tokens.addAll(index, tokens);
		this.tokenizer.getTokens().addAll(start + index, tokens);
	}

	/**
	 * The position of this condition's first token in the tokenizer list, or the end of that list
	 * while the condition has no tokens.
	 */
	private int getTokenizerStart(){
		return tokens.isEmpty() ? getTokenizerOffset() : this.tokenizer.getTokens().indexOf(tokens.get(0));
	}

	/**
	 * When the condition has no tokens yet, the offset is the end of the tokenizer list. indexOf
	 * finds the first equal token, so a duplicate earlier in the tokenizer list moves the offset.
	 */
	public int getTokenizerOffset(){
		if(tokens.isEmpty()){
			return this.tokenizer.getTokens().size();
		}
		BasicToken lastToken = tokens.get(tokens.size()-1);
		return this.tokenizer.getTokens().indexOf(lastToken) + 1;
	}

	// place the condition in parentheses
	public Condition wrap(Boolean left, Boolean right) {
		
		if(left){
			add(0, new ParenthesisToken("("));
		}
		if(right){
			add(new ParenthesisToken(")"));
		}
		return this;
	}

	/**
	 * Blank tokens are removed from this condition's list only, and the tokenizer's shared list
	 * keeps them.
	 */
	public Condition trim(Boolean left, Boolean right) {
		
		if(!getTokens().isEmpty()){
			// Each removal recurses, so repeated blanks at either end are stripped one at a time
			// until a non-blank token or an empty list is reached.
			if(left && StringUtils.isBlank(getTokens().get(0).toString())){
				getTokens().remove(0);
				return trim(left, right);
			}else if(right && StringUtils.isBlank(getTokens().get(getTokens().size()-1).toString())){
				getTokens().remove(getTokens().size()-1);
				return trim(left, right);
			}
		}
		return this;
	}
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		for(BasicToken token : tokens){
			sb.append(token.toString());
		}
		return sb.toString();
	}
}
